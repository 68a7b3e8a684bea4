/*
 * Grid form of the A* search in which node ids are row-major cell indices (x = id % width, y = id
 * / width). A negative terrain byte blocks a cell, and any other byte sets the cost of entering
 * it. Width, height and terrain must be set before Pathfinder.prepare and findPath run, since the
 * node count, neighbours, costs and Manhattan estimate all read them. findNearestFree picks a
 * substitute cell when a requested node is blocked.
 */
package net.brinevio.game;

import mojo.NumberText;
import mojo.TextBuilder;

public final class GridPathfinder extends Pathfinder {
   /**
    * Offsets are tried in this order: y-1, x+1, y+1, x-1, and neighbours are reported in that
    * order.
    */
   private static final int[] DX = new int[]{0, 1, 0, -1};
   private static final int[] DY = new int[]{-1, 0, 1, 0};
   private int width;
   private int height;
   private byte[] terrain;
   /**
    * Cell from the most recent relaxNeighbor call that accepted a candidate; findNearestFree
    * returns it once a ring has produced one.
    */
   private int bestNode;

   @Override
   protected final void appendNodeDetails(TextBuilder builder, int node) {
      // Example: width 10 and node 23 give x=3 y=2, followed by the base class's cost fields.
      int x = node % this.width;
      int y = node / this.width;
      NumberText.writeInt(builder.append(" x="), x);
      NumberText.writeInt(builder.append(" y="), y);
      super.appendNodeDetails(builder, node);
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final void setTerrain(byte[] terrain) {
      this.terrain = terrain;
   }

   @Override
   public final int getNodeCount() {
      return this.width * this.height;
   }

   @Override
   public final int getNeighbors(int node, int[] result) {
      int x = node % this.width;
      int y = node / this.width;
      byte[] terrain = this.terrain;
      int direction = 0;
      int count = 0;

      // Only in-bounds, non-blocked cells are written, packed from result[0], so result needs room
      // for four entries.
      while(direction < 4) {
         int nextX = DX[direction] + x;
         int nextY = DY[direction] + y;
         int newCount;
         if(nextX >= 0 && nextX < this.width && nextY >= 0 && nextY < this.height) {
            int index = nextY * this.width + nextX;
            if(terrain[index] >= 0) {
               newCount = count + 1;
               result[count] = index;
            } else {
               newCount = count;
            }
         } else {
            newCount = count;
         }

         ++direction;
         count = newCount;
      }

      return count;
   }

   @Override
   public final int moveCost(int node) {
      // Entering a cell costs 2 to the power of its terrain byte: 0 costs 1 and 3 costs 8.
      return 1 << this.terrain[node];
   }

   @Override
   public final int estimateCost(int from, int to) {
      return JsonUtils.manhattanDistance(from % this.width, from / this.width, to % this.width, to / this.width);
   }

   public final int findNearestFree(int node, int ignored1, int ignored2) {
      // A free node is its own answer. For a blocked node the scan stops at the Chebyshev distance
      // to cell (0, 0), so a node at (3, 1) tries radii 1 to 3 and then returns -1.
      if(this.terrain[node] < 0) {
         int x = node % this.width;
         int y = node / this.width;
         int targetX = 0 % this.width;
         int targetY = 0 / this.width;
         int maxRadius = Math.min(Math.max(Math.abs(targetX - x), Math.abs(targetY - y)), Integer.MAX_VALUE);

         // search square rings of growing radius around the blocked node
         for(int radius = 1; radius <= maxRadius; ++radius) {
            int left = x - radius;
            int top = y - radius;
            int right = x + radius;
            int bottom = y + radius;
            // Corners are relaxed separately, and each side loop covers the 2r-1 cells between
            // them, so every ring cell is tried exactly once.
            int sideLength = radius * 2 - 1;
            int best = Integer.MAX_VALUE;
            best = this.relaxNeighbor(best, left, top, x, y, targetX, targetY);
            best = this.relaxNeighbor(best, right, top, x, y, targetX, targetY);
            best = this.relaxNeighbor(best, right, bottom, x, y, targetX, targetY);
            best = this.relaxNeighbor(best, left, bottom, x, y, targetX, targetY);

            for(int step = 0; step < sideLength; ++step) {
               best = this.relaxNeighbor(best, left + 1 + step, top, x, y, targetX, targetY);
               best = this.relaxNeighbor(best, left + 1 + step, bottom, x, y, targetX, targetY);
               best = this.relaxNeighbor(best, left, top + 1 + step, x, y, targetX, targetY);
               best = this.relaxNeighbor(best, right, top + 1 + step, x, y, targetX, targetY);
            }

            if(best != Integer.MAX_VALUE) {
               return this.bestNode;
            }
         }

         return -1;
      } else {
         return node;
      }
   }

   private int relaxNeighbor(int best, int x, int y, int fromX, int fromY, int targetX, int targetY) {
      boolean blocked = true;
      if((x | y) >= 0 && x < this.width && y < this.height) {
         int index = this.width * y + x;
         if(this.terrain[index] >= 0) {
            blocked = false;
         }
      }

      if(!blocked) {
         int distance = JsonUtils.manhattanDistance(x, y, fromX, fromY) + JsonUtils.manhattanDistance(x, y, targetX, targetY);
         // A candidate scores its Manhattan distance to the blocked cell plus its Manhattan
         // distance to the target. Because the test is <=, the later cell in scan order wins a
         // tie.
         if(distance <= best) {
            this.bestNode = this.width * y + x;
            best = distance;
         }
      }

      return best;
   }
}
