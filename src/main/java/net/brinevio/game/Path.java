/*
 * Node ids from start to goal as written by Pathfinder.findPath, plus the graph that produced
 * them, which is used to print node details. Only the first size entries of nodes are meaningful.
 */
package net.brinevio.game;

import mojo.Platform;
import mojo.TextBuilder;

public final class Path {
   int size;
   Pathfinder graph;
   int[] nodes;

   public Path(int capacity) {
      this.nodes = new int[32];
   }

   @Override
   public final String toString() {
      // Without a graph the path prints as []. Otherwise each node goes on its own tab-indented
      // line through the graph's describeNode.
      if(this.graph == null) {
         return "[]";
      } else {
         Pathfinder graph = this.graph;
         TextBuilder builder = new TextBuilder();
         int size = this.size;
         builder.append("[");

         for(int i = 0; i < size; ++i) {
            int node = this.nodes[i];
            builder.append("\n\t");
            builder.append(graph.describeNode(node));
         }

         builder.append("\n]");
         return builder.toString();
      }
   }

   public static boolean pathsEqual(Path first, Path second) {
      int size;
      // Two null paths compare unequal. Otherwise equal means the same size and the same nodes in
      // the same order.
      if(first != null && second != null && first.size == second.size) {
         size = first.size;
         int[] firstNodes = first.nodes;
         int[] secondNodes = second.nodes;

         for(int i = 0; i < size; ++i) {
            if(firstNodes[i] != secondNodes[i]) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void copyFrom(Path other) {
      int size = other.size;
      // The array is replaced only when it is too small, and the graph reference is assigned, not
      // copied.
      if(size >= this.nodes.length) {
         this.nodes = new int[size];
      }

      this.size = size;
      this.graph = other.graph;
      Platform.copyArray(other.nodes, 0, this.nodes, 0, size);
   }

   public final int getSize() {
      return this.size;
   }

   public final int indexOf(int node) {
      for(int i = 0; i < this.size; ++i) {
         if(this.nodes[i] == node) {
            return i;
         }
      }

      return -1;
   }

   public final int get(int index) {
      return this.nodes[index];
   }

   /**
    * Keeps the array and the graph and resets only the length.
    */
   public final void clear() {
      this.size = 0;
   }
}
