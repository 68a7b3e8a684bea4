/*
 * Draws a rectangular outline 3 pixels thick in one flat color. buildMesh writes 16 vertices in
 * 16.16 fixed point into a staging buffer shared by all instances and uploads them to this
 * instance's vertex buffer, skipping the work while the size is unchanged. draw shifts the outline
 * by its alignment flags and renders it as one untextured triangle strip, so buildMesh must have
 * run first for the mesh to exist.
 */
package net.brinevio.game;

import mojo.BufferData;
import mojo.GlRenderer;
import mojo.VertexBuffer;

public final class FrameDrawer {
   private static BufferData vertexBuffer;
   private VertexBuffer mesh;
   private int color = -1;
   private int lastWidth;
   private int lastHeight;
   private int lastState;

   public final void buildMesh(int width, int height, int openMask) {
      // Rebuilds only when the size differs from the last build.
      if(this.lastWidth != width || this.lastHeight != height || this.lastState != 3) {
         this.lastWidth = width;
         this.lastHeight = height;
         this.lastState = 3;
         // Shifting by 16 turns pixels into 16.16 fixed point; size is one pixel in that format.
         int h32 = width << 16;
         int v32 = height << 16;
         int size = 65536;
         if(vertexBuffer == null) {
            vertexBuffer = new BufferData();
            vertexBuffer.allocate(16, 0);
         }

         // four 3-pixel wide strips along the edges, 16.16 fixed point
         int i = 0;
         vertexBuffer.addVertexP(i++, 0, 0);
         vertexBuffer.addVertexP(i++, 0, size * 3);
         vertexBuffer.addVertexP(i++, h32, 0);
         vertexBuffer.addVertexP(i++, h32, size * 3);
         // The corner point is repeated where one edge strip meets the next, joining the four
         // strips into a single strip through degenerate triangles.
         vertexBuffer.addVertexP(i++, h32, size * 3);
         vertexBuffer.addVertexP(i++, h32 - size * 3, size * 3);
         vertexBuffer.addVertexP(i++, h32, v32);
         vertexBuffer.addVertexP(i++, h32 - size * 3, v32);
         vertexBuffer.addVertexP(i++, h32 - size * 3, v32);
         vertexBuffer.addVertexP(i++, h32 - size * 3, v32 - size * 3);
         vertexBuffer.addVertexP(i++, 0, v32);
         vertexBuffer.addVertexP(i++, 0, v32 - size * 3);
         vertexBuffer.addVertexP(i++, 0, v32 - size * 3);
         vertexBuffer.addVertexP(i++, size * 3, v32 - size * 3);
         vertexBuffer.addVertexP(i++, 0, size * 3);
         vertexBuffer.addVertexP(i++, size * 3, size * 3);
         if(this.mesh == null) {
            this.mesh = GlRenderer.createBuffer(16, 0, false);
         }

         this.mesh.upload(vertexBuffer, 0, 0, 16);
      }

   }

   public final int getLastHeight() {
      return this.lastHeight;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final void draw(int x, int y, int align) {
      // Flag 16 centers and flag 2 right-aligns horizontally; 32 centers and 8 bottom-aligns
      // vertically. A 100-wide outline centered at x 200 starts at 150.
      if((align & 16) != 0) {
         x -= this.lastWidth >> 1;
      } else if((align & 2) != 0) {
         x -= this.lastWidth;
      }

      if((align & 32) != 0) {
         y -= this.lastHeight >> 1;
      } else if((align & 8) != 0) {
         y -= this.lastHeight;
      }

      GlRenderer renderer = GlRenderer.instance;
      renderer.setColor(this.color);
      renderer.bindTexture(null);
      renderer.setTranslation(x << 16, y << 16);
      renderer.setVertexBuffer(this.mesh, 0);
      // Mode 5 is the GL triangle-strip primitive, covering all 16 vertices.
      renderer.drawArrays(5, 0, 16);
   }
}
