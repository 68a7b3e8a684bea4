/*
 * Widget that draws its text sprite centred, in 16.16 fixed-point positions. For the first 20
 * ticks after start, it is scaled by keyframe curve prototype 4; after that it uses a plain
 * centred transform.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.KeyframeCurve;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.Transform;

public final class SpinEffect extends Widget {
	TextAppender sprite;
	int startTime;
	int index=-1;

	public final void start(TextBuilder text) {
		startTime=MissionScreen.tickCount;
		sprite.append(text, 0);
	}
	
	@Override
	public final void paint() {
		int left=this.left, top=this.top;
		int hcx=width/2+left, hcy=height/2+top;
		int iconSize=sprite.getWidth();
		int textSize=sprite.getHeight();
		
		int time=MissionScreen.tickCount-startTime;
		if (time<20) {
			Transform local=Gfx.temp2;
			int[] values=((KeyframeCurve)BaseNode.getPrototype(4)).evaluate(time);
			int scale=values[0];
			// When scale is 1<<16, this offset equals the iconSize<<15 half-width used once the
			// animation ends.
			int x=(hcx<<16)-iconSize*scale/2;
			int y=(hcy<<16)-scale*textSize/2;
			local.setUniformScale(scale);
			local.setTranslation(x, y);
			sprite.renderWith(local);
		} else {
			Transform normal=Gfx.temp;
			normal.setTranslation((hcx<<16)-(iconSize<<15), (hcy<<16)-(textSize<<15));
			sprite.renderWith(normal);
		}
	}
}
