/*
 * A* shortest-path search over a graph whose subclass supplies the node count, neighbour lists,
 * the cost of entering a node and a distance estimate. prepare must run before findPath, and again
 * whenever the node count grows, since it sizes the per-node arrays that findPath indexes
 * directly. The open set is a 1-based binary min-heap of node ids ranked by compareNodes. Per-node
 * state is not cleared between searches and counts only where visited holds the current search id.
 */
package net.brinevio.game;

import mojo.NumberText;
import mojo.Platform;
import mojo.TextBuilder;

public abstract class Pathfinder {
   /**
    * Stamp of the current search; visited[n] equal to it means n was reached during this search.
    */
   private int searchId;
   private int[] neighbors;
   /**
    * Bit 1 marks a node as expanded (closed), and it is reset when a node is first reached in a
    * search.
    */
   private byte[] flags;
   private int[] depth;
   private int[] parent;
   private int[] visited;
   private int[] costFromStart;
   private int[] estimatedCost;
   private int nodeCount;
   private int capacity;
   private int[] openHeap;
   private int openSize = 0;

   public final void prepare() {
      if(this.neighbors == null) {
         // Index 0 of the heap is unused, so 257 entries hold 256 nodes before the first doubling.
         // getNeighbors may write at most the 8 entries of neighbors.
         this.openHeap = new int[257];
         this.neighbors = new int[8];
      }

      this.nodeCount = this.getNodeCount();
      if(this.capacity < this.nodeCount) {
         this.capacity = this.nodeCount;
         this.flags = new byte[this.nodeCount];
         this.depth = new int[this.nodeCount];
         this.parent = new int[this.nodeCount];
         this.visited = new int[this.nodeCount];
         this.costFromStart = new int[this.nodeCount];
         this.estimatedCost = new int[this.nodeCount];
      }
   }

   public final boolean findPath(Path path, int start, int goal, int maxDepth) {
      int[] neighbors = this.neighbors;
      byte[] flags = this.flags;
      int[] depth = this.depth;
      int[] parent = this.parent;
      int[] visited = this.visited;
      int[] costFromStart = this.costFromStart;
      int[] estimatedCost = this.estimatedCost;
      int searchId = this.searchId + 1;
      this.searchId = searchId;
      // When the stamp wraps to 0, all marks are cleared and the stamp restarts at 1, so old marks
      // cannot match.
      if(searchId == 0) {
         // search id wrapped around: reset all visit marks
         int count = this.nodeCount;

         for(int i = 0; i < count; ++i) {
            visited[i] = 0;
         }

         searchId = this.searchId + 1;
         this.searchId = searchId;
      }

      depth[start] = 0;
      parent[start] = -1;
      visited[start] = searchId;
      costFromStart[start] = 0;
      estimatedCost[start] = this.estimateCost(start, goal);
      this.pushOpen(start);
      // These goal values hold only until the goal is first reached from a neighbour, which
      // overwrites them.
      depth[goal] = Integer.MAX_VALUE;
      costFromStart[goal] = 1024;
      estimatedCost[goal] = 0;
      boolean found;

      while(true) {
         int current;
         // Pop the root: the last entry moves into its place and sinks back down.
         if(this.openSize == 0) {
            current = -1;
         } else {
            current = this.openHeap[1];
            this.openHeap[1] = this.openHeap[this.openSize];
            --this.openSize;
            if(this.openSize > 1) {
               this.siftDown(1);
            }
         }

         if(current != -1) {
            if(current == goal) {
               if(path != null) {
                  path.size = 0;
                  path.graph = this;
                  int length = 0;
                  int node = current;

                  // The length is counted first and nodes are then written from the end, so
                  // nodes[0] is the start. Example: parents goal→7→3→start give length 4, filled
                  // at 3, 2, 1 and 0.
                  do {
                     ++length;
                     node = this.parent[node];
                  } while(node != -1);

                  int[] nodes = path.nodes;
                  if(nodes.length < length) {
                     nodes = new int[length];
                  }

                  path.size = length;
                  path.nodes = nodes;

                  do {
                     --length;
                     nodes[length] = current;
                     current = this.parent[current];
                  } while(current != -1);
               }

               found = true;
               break;
            }

            // Nodes deeper than maxDepth are popped but not expanded, so a found path has at most
            // maxDepth + 1 steps; maxDepth 0 reaches only direct neighbours.
            if(depth[current] <= maxDepth) {
               flags[current] |= 1;
               int currentDepth = depth[current];
               int currentCost = costFromStart[current];
               int count = this.getNeighbors(current, neighbors);

               for(int i = 0; i < count; ++i) {
                  int next = neighbors[i];
                  // On first reach, the cost is the parent's cost plus the cost of entering next.
                  if(visited[next] != searchId) {
                     visited[next] = searchId;
                     parent[next] = current;
                     int stepCost = this.moveCost(next);
                     flags[next] = 0;
                     depth[next] = currentDepth + 1;
                     costFromStart[next] = stepCost + currentCost;
                     estimatedCost[next] = this.estimateCost(next, goal);
                     this.pushOpen(next);
                  } else if((flags[next] & 1) == 0) {
                     // Closed nodes are never reopened, and an open node is updated only when the
                     // new cost is lower.
                     int cost = this.moveCost(next) + currentCost;
                     if(cost - costFromStart[next] < 0) {
                        depth[next] = currentDepth + 1;
                        parent[next] = current;
                        costFromStart[next] = cost;
                        // remove the node from the open heap before re-inserting it with the lower cost
                        int slot = 1;

                        while(slot <= this.openSize) {
                           if(this.openHeap[slot] != next) {
                              ++slot;
                              continue;
                           }

                           // The last entry fills the hole and is sifted down, or up if it did not
                           // move, before next is pushed again with its new cost.
                           int last = this.openHeap[this.openSize];
                           this.openHeap[slot] = last;
                           --this.openSize;
                           if(slot <= this.openSize) {
                              this.siftDown(slot);
                              if(this.openHeap[slot] == last) {
                                 this.siftUp(slot);
                                 if(this.openHeap[slot] != last) {
                                 }
                              }
                           }
                           break;
                        }

                        this.pushOpen(next);
                     }
                  }
               }
            }
            continue;
         }

         found = false;
         break;
      }

      // Entries left in the heap after a success are discarded, so the next search starts empty.
      this.openSize = 0;
      return found;
   }

   /**
    * Valid only for nodes reached in the latest search; other nodes hold values from an earlier
    * one.
    */
   public final int getCostFromStart(int node) {
      return this.costFromStart[node];
   }

   public final String describeNode(int node) {
      // Output looks like <id=5 costFromStart=3 estimatedCostToGoal=4> plus any subclass details,
      // and ids outside 0..nodeCount-1 give <NULL>.
      if(node >= 0 && node < this.nodeCount) {
         TextBuilder builder = new TextBuilder();
         builder.append("<");
         NumberText.writeInt(builder.append("id="), node);
         this.appendNodeDetails(builder, node);
         builder.append(">");
         return builder.toString();
      } else {
         return "<NULL>";
      }
   }

   protected void appendNodeDetails(TextBuilder builder, int node) {
      NumberText.writeInt(builder.append(" costFromStart="), this.costFromStart[node]);
      NumberText.writeInt(builder.append(" estimatedCostToGoal="), this.estimatedCost[node]);
   }

   private void pushOpen(int node) {
      // Pre-incrementing and then comparing keeps openSize below the array length, doubling the
      // array when needed.
      if(++this.openSize >= this.openHeap.length) {
         int[] grown = new int[this.openHeap.length * 2];
         Platform.copyArray(this.openHeap, 0, grown, 0, this.openHeap.length);
         this.openHeap = grown;
      }

      this.openHeap[this.openSize] = node;
      this.siftUp(this.openSize);
   }

   private void siftUp(int index) {
      int parentIndex;
      for(; index > 1; index = parentIndex) {
         parentIndex = index >>> 1;
         if(this.compareNodes(parentIndex, index) <= 0) {
            break;
         }

         int swap = this.openHeap[parentIndex];
         this.openHeap[parentIndex] = this.openHeap[index];
         this.openHeap[index] = swap;
      }
   }

   private void siftDown(int index) {
      while(true) {
         int child = index << 1;
         if(child > this.openSize || child <= 0) {
            return;
         }

         if(child < this.openSize && this.compareNodes(child, child + 1) > 0) {
            ++child;
         }

         if(this.compareNodes(index, child) <= 0) {
            break;
         }

         int swap = this.openHeap[child];
         this.openHeap[child] = this.openHeap[index];
         this.openHeap[index] = swap;
         index = child;
      }
   }

   /**
    * Ranks by cost from start plus estimate, and on a tie the smaller estimate goes first.
    * Example: g=4,h=2 against g=2,h=4 ties at 6, so the first ranks higher (2 - 4 < 0).
    */
   private int compareNodes(int first, int second) {
      int firstNode = this.openHeap[first];
      int secondNode = this.openHeap[second];
      int firstCost = this.costFromStart[firstNode];
      int firstTotal = this.estimatedCost[firstNode] + firstCost;
      int secondTotal = this.costFromStart[secondNode] + this.estimatedCost[secondNode];
      if(firstTotal == secondTotal) {
         firstTotal = this.estimatedCost[firstNode];
         secondTotal = this.estimatedCost[secondNode];
         if(firstTotal == secondTotal) {
            return 0;
         }
      }

      return firstTotal - secondTotal;
   }

   public abstract int getNodeCount();

   public abstract int moveCost(int node);

   public abstract int estimateCost(int from, int to);

   /**
    * Fills result from index 0 with the reachable neighbours of node and returns how many there
    * are.
    */
   public abstract int getNeighbors(int node, int[] result);
}
