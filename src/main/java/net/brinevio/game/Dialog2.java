/*
 * Draws a square sprite region as a partly filled pie, such as a radial progress meter.
 * buildMeshes runs once for all instances, because its buffers are static, and precomputes 100
 * triangle fans packed into one ring buffer. Each fan runs from the center to the top center,
 * through the square corners swept so far, to the edge point at that fan's angle. setSprite must
 * run before buildMeshes, because texture coordinates bake in the sprite's texture and size. draw
 * then picks the fan for the given completeness and draws it with the shared fan indices.
 */
package net.brinevio.game;

import mojo.BufferData;
import mojo.GlRenderer;
import mojo.QuadSprite;
import mojo.FixedMath;
import mojo.Texture;
import mojo.Transform;
import mojo.VertexBuffer;

public final class Dialog2 {
	private Texture texture;
	private int texWidth;
	private int texHeight;
	private int baseX, baseY, halfSize;
	private int color = -1;

	public final void setColor(int c) {
		this.color = c;
	}

	public final void setSprite(QuadSprite inSprite) {
		texture = inSprite.getTexture();
		texWidth = texture.getWidth();
		texHeight = texture.getHeight();
		halfSize = inSprite.getWidth() / 2;
		baseX = (inSprite.getX() + halfSize) << 16;
		baseY = (inSprite.getY() + halfSize) << 16;
	}

	private static VertexBuffer hubBuffer, ringBuffer;
	private static int[] angleTable;

	public final void buildMeshes() {
		if (ringBuffer == null) {
			BufferData hubData = new BufferData();
			hubData.allocate(27, 4);
			hubData.addFan(0, 27);

			hubBuffer = GlRenderer.instance.createBuffer(27, 4, false);
			hubBuffer.upload(hubData, 0, 0, 27);
			hubData.release();

			angleTable = new int[100];
			int vtxIndex = 0, pieAngle = 0;
			while (pieAngle < angleTable.length) {
				// angles are 16.16 fixed-point radians: 411776 is a full turn, 51472 an eighth of it
				int octant = 411776 * pieAngle / angleTable.length / 51472;
				// Each fan holds the corners passed so far plus the center, the top center and the
				// edge point. For example, octant 0 gives 3 vertices (one triangle) and octant 3
				// gives 2 corners, so 5 vertices.
				int size = (octant + 1) / 2 + 2 + 1;
				// Packs the vertex count into the high 16 bits and the first vertex index into the
				// low 16 bits, and draw unpacks both.
				angleTable[pieAngle] = (size << 16) | vtxIndex;
				pieAngle++;
				vtxIndex += size;
			}

			BufferData ringData = new BufferData();
			ringData.allocate(vtxIndex, 2);

			vtxIndex = 0;
			for (int i = 0; i < angleTable.length; i++) {
				int angle = 411776 * i / angleTable.length;
				int octant = angle / 51472;
				int localAngle = angle % 51472;
				// Folds the angle into the range from 0 to an eighth of a turn, counting odd
				// octants back from their end, so one sin lookup serves every octant.
				if ((octant & 1) != 0)
					localAngle = 51472 - localAngle;
				int sin = FixedMath.sin(localAngle);

				// center and top-center points
				addVertex(ringData, vtxIndex++, 0, 0);
				addVertex(ringData, vtxIndex++, 0, -65536);

				// square corners passed so far
				int vSize = (octant + 1) / 2;
				for (int j = 0; j < vSize; j++)
					addVertex(ringData, vtxIndex + j, cornerOffsets[j * 2 + 0] << 16, cornerOffsets[j * 2 + 1] << 16);

				vtxIndex += vSize;
				int sx0 = ringSigns[octant * 4 + 0];
				int sy0 = ringSigns[octant * 4 + 1];
				int sx1 = ringSigns[octant * 4 + 2];
				int sy1 = ringSigns[octant * 4 + 3];
				addVertex(ringData, vtxIndex++, (sx0 << 16) + sy0 * sin, (sx1 << 16) + sy1 * sin);
			}

			ringBuffer = GlRenderer.instance.createBuffer(vtxIndex, 2, false);
			ringBuffer.upload(ringData, 0, 0, vtxIndex);
			ringData.release();
		}
	}

	private static final byte[] cornerOffsets = { 1, -1, 1, 1, -1, 1, -1, -1 };
	private static final byte[] ringSigns = { 0, 1, -1, 0, 1, 0, 0, -1, 1, 0, 0, 1, 0, 1, 1, 0, 0, -1, 1, 0, -1, 0, 0, 1, -1, 0, 0, -1, 0, -1, -1, 0 };

	private void addVertex(BufferData data, int i, int x, int y) {
		// x and y are unit-square coordinates in 16.16. They are mapped around the sprite center,
		// scaled by halfSize, and divided by the texture size to give texture coordinates.
		data.addVertexPT(i, x, y, (baseX + x * halfSize) / texWidth, (baseY + y * halfSize) / texHeight);
	}

	public final void draw(int centerX, int centerY, int completeness) {
		if (0 >= completeness || completeness >= 1 << 16)
			return; // circle range = [0, 65536[

		// Picks one of the 100 fans. For example, 32768 (half done) gives 32768 * 100 >> 16 = 50.
		int slice = angleTable[completeness * 100 >> 16];
		Transform xform = Gfx.temp;
		// Scales the unit-square mesh up to half the sprite size and moves it to the given center,
		// both in 16.16 units.
		xform.setUniformScale(halfSize << 16);
		xform.setTranslation(centerX << 16, centerY << 16);

		GlRenderer renderer = GlRenderer.instance;
		renderer.setColor(color);
		renderer.bindTexture(texture);
		renderer.setAffine(xform);
		renderer.setIndexBuffer(hubBuffer);
		renderer.setVertexBuffer(ringBuffer, slice & 0xffff);
		// The vertex buffer starts at the fan's first vertex, and a fan of n vertices gives n - 2
		// triangles of 3 indices each.
		renderer.drawElements(4, 0, ((slice >> 16) - 2) * 3);
	}
}
