package game;

class Node
{

  byte x, y; // coordinates on the map

  /**
   * buildPath and search only accept state 2 as finished.
   */
  byte state; // state: empty=0,open=1,closed=2
  int priority;

  int cost; // steps from the start
  /**
   * A null parent marks the start of a path.
   */
  Node parent; // link to the parent

  private final PathFinder owner;

  public Node(PathFinder owner, Node parent, byte x, byte y)
  {
    this.owner = owner;
    state = 0;
    priority = 0;
    cost = 0;

    this.parent = parent;

    this.x = x;
    this.y = y;
  }

}
