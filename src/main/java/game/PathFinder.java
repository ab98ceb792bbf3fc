package game;

import java.util.Vector;

/**
 * Runs the whole search in the constructor. The result is read from path, which holds {x, y} byte
 * pairs from the first step after the start up to the goal.
 */
public class PathFinder
{
  byte startX, startY;
  byte goalX, goalY;

  Vector openList;
  Vector closedList;
  Vector path;
  Vector obstacles;

  Node current;
  /**
   * Indexed as [y][x], with rows matching costs.length and columns matching costs[0].length.
   */
  protected Node[][] nodes;

  protected byte[][] moves;
  protected int[][] costs;

  protected Unit mover;

  public PathFinder(Unit mover, Vector obstacles, byte startX, byte startY,
      byte goalX, byte goalY, byte moves[][], int costs[][])
  {

    this.startX = startX;
    this.startY = startY;
    this.goalX = goalX;
    this.goalY = goalY;
    this.mover = mover;
    this.moves = moves;
    this.costs = costs;

    openList = new Vector(10);
    closedList = new Vector(10);
    this.obstacles = obstacles;

    reset();
    search();
    buildPath();
  }

  void reset()
  {
    byte i, j;

    // Reset openList and its Nodes
    openList.removeAllElements();

    // Reset closedList and its Nodes
    closedList.removeAllElements();

    // Recreate the node grid
    nodes = new Node[costs.length][costs[0].length];

    for (i = 0; i < costs.length; i++)
    {
      for (j = 0; j < costs[0].length; j++)
      {
        // Arguments are (x, y) = (j, i), the reverse of the [i][j] array index.
        nodes[i][j] = new Node(this, null, j, i);
      }
    }

    // Creates the start Node, set it as current and add it in the openList
    current = new Node(this, null, startX, startY);

    // Any neighbour's priority is at most this, so the first neighbour found goes to the front of
    // openList.
    current.priority = Integer.MAX_VALUE;
    addToOpen(current);
  }

  void buildPath()
  {
    Node node;

    // creates the Vector
    path = new Vector(10);

    // The walk stops at the node whose parent is null, so the start tile is never added to the
    // path.
    node = nodes[goalY][goalX];

    // No path if the goal was never closed
    if (nodes[goalY][goalX].state != 2)
    {
      return;
    }

    while (node.parent != null)
    {
      // Prepend each step so the path runs from start to goal
      path.insertElementAt(new byte[] {node.x, node.y}, 0);

      node = node.parent;

    }
  }

  /**
   * Only element 0 is kept as the best candidate, and the rest of the list is unsorted. A tie with
   * the front goes in front.
   */
  private void addToOpen(Node node)
  {

    // open
    node.state = 1;

    // First Node to be added
    if (openList.size() == 0)
    {

      openList.addElement(node);
      return;
    }

    // Put it in front only if it beats the current best, else append
    if (node.priority <= ((Node) openList.elementAt(0)).priority)
    {

      openList.insertElementAt(node, 0);
    }
    else
    {
      openList.addElement(node);
    }
  }

  public void search()
  {

    while (true)
    {
      // If (when) the current Node is the goal then the goal has been reached
      if ((current.x == goalX) && (current.y == goalY))
      {
        // Close the goal if it is not closed yet
        if (current.state != 2)
        {
          // Closing the goal lets buildPath recognise it through its state.
          current.state = 2;
          closedList.addElement(current);
        }
        return;
      }

      // Scan around the current node

      byte coord;
      Node node;

      for (int i = 0; i < moves.length; i++)
      {
        coord = (byte) (moves[i][0] + current.x);

        // If outside the borders then no scanning
        if (coord >= 0 && coord < costs[0].length)
        {
          coord = (byte) (moves[i][1] + current.y);
          // If outside the borders then no scanning
          if (coord >= 0 && coord < costs.length)
          {
            // Skip current Node
            if ((moves[i][0] + current.x) == current.x
                && (moves[i][1] + current.y) == current.y)
            {
              continue;
            }

            // Only if walkable
            if (mover.world.isWalkable(
                (byte) (moves[i][0] + current.x),
                (byte) (moves[i][1] + current.y)))
            {
              // Obstacles block the tile unless they stand on the goal
              boolean found = false;
              // Obstacles are short pairs {x, y}. An obstacle standing on the goal does not block
              // it, so a target tile that is occupied can still be reached.
              for (int s = 0; s < obstacles.size(); s++)
              {
                short obstacle[] = (short[]) obstacles.elementAt(s);
                if (((byte) (moves[i][0] + current.x)) == obstacle[0]
                    && ((byte) (moves[i][1] + current.y)) == obstacle[1]
                    && (obstacle[0] != goalX || obstacle[1] != goalY))
                {
                  found = true;
                  break;
                }
              }

              if (!found)
              {
                node =
                    nodes[(byte) (moves[i][1] + current.y)][(byte) (moves[i][0] + current.x)];

                // Skip it if it was an already checked Node
                if (node.state == 2)
                {
                  continue;
                }

                if (node.state == 0)
                {
                  node.state = 1;
                  node.parent = current;
                  // Calculate the new priority of the Node and add
                  // into openList
                  updateCost(node);

                  addToOpen(node);
                  continue;
                }

                // An open node takes the current node as its parent unless that raises its
                // priority. Equal priority still switches the parent.
                Node oldParent = node.parent;
                node.parent = current;
                int oldPriority = node.priority;
                updateCost(node);
                if (node.priority > oldPriority)
                {
                  // The route through the current node is worse: restore the old parent
                  node.parent = oldParent;
                  updateCost(node);
                  continue;
                }

                // Reposition it in the openList with its new priority
                openList.removeElement(node);
                addToOpen(node);
              }
            }
          }
        }
      }

      openList.removeElement(current);

      // If the open list runs dry before the goal is reached, the search returns without closing
      // the goal.
      if (openList.size() == 0)
      {
        return;
      }

      closedList.addElement(current);
      // Update the current state accordingly
      current.state = 2;
      // Continue with the best open node
      current = pollBest();

    }
  }

  /**
   * Returns the front of openList without removing it. The caller removes it once it has been
   * expanded.
   */
  private Node pollBest()
  {
    if (openList.size() == 0)
    {
      return null;
    }
    return (Node) openList.elementAt(0);
  }

  /**
   * For example, a parent with cost 3, a node at (2,5) and a goal at (6,2) give cost 4, distance
   * 4+3=7, and priority 11.
   */
  private void updateCost(Node node)
  {
    int dx = Math.abs(node.x - goalX);
    int dy = Math.abs(node.y - goalY);
    int distance = Math.abs(dx + dy);

    // One step further than the parent
    node.cost = node.parent.cost + 1;

    // Path length so far plus Manhattan distance to the goal
    node.priority = node.cost + distance;
  }
}
