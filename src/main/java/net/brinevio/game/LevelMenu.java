/*
 * Menu screen holding stages read from a stream. Each onShow picks one stage at random. When
 * HintDialog reports unlocks and not all are unlocked, it prefers stages that are not yet
 * unlocked. It fills page 0 with that stage's stars, title and hint and selects the stage in the
 * shared HintDialog prototype. Choosing the page passes the target to that dialog and switches the
 * scene to it.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.GameScreen;

public final class LevelMenu extends PageFlipScreen
{
	private Stage[] entries;

	public LevelMenu()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		final int count = streams.readShort();
		this.entries = new Stage[count];
		for (int i = 0; i < count; ++i)
		{
			final Stage e = new Stage();
			e.read(streams);
			this.entries[i] = e;
		}
	}

	@Override
	protected final void initScene()
	{
		super.initScene();
		this.resetFade();
	}

	@Override
	public final void onPointerDown(final int x, final int y)
	{
		super.onPointerDown(x, y);
	}

	@Override
	public final void onPointerDrag(final int x, final int y)
	{
		if (this.isDragging())
		{
			super.onPointerDrag(x, y);
		}
		else
		{
			super.onPointerDrag(x, y);
		}
	}

	@Override
	public final void onPointerUp(final int x, final int y)
	{
	}

	@Override
	public final void onShow()
	{
		// Pages are allocated only on the first show.
		if (this.pageSprites == null)
		{
			this.allocatePages(1);
		}
		final HintDialog dlg = (HintDialog) BaseNode.getPrototype(235);
		int stageIdx;
		if (HintDialog.hasUnlocks() && !dlg.allUnlocked())
		{
			int unseen = 0;
			for (int i = 0; i < this.entries.length; ++i)
			{
				if (!HintDialog.isItemUnlocked(this.entries[i].id))
				{
					++unseen;
				}
			}
			if (unseen == 0)
			{
				// If every stage is already unlocked, the pick falls back to a uniform choice.
				stageIdx = MathUtil.randomBetween(0, this.entries.length - 1);
			}
			else
			{
				// pick a random stage among the ones not seen yet
				int pick = MathUtil.randomBetween(0, unseen - 1);
				// The walk counts pick down over locked stages only; for example, with locked
				// stages at 1 and 4, pick 1 selects index 4.
				stageIdx = 0;
				for (int j = 0; j < this.entries.length; ++j)
				{
					if (!HintDialog.isItemUnlocked(this.entries[j].id))
					{
						if (pick == 0)
						{
							stageIdx = j;
							break;
						}
						--pick;
					}
				}
			}
		}
		else
		{
			stageIdx = MathUtil.randomBetween(0, this.entries.length - 1);
		}
		final Stage s = this.entries[stageIdx];
		this.setPage(0, s.requiredStars, s.title, s.hint);
		dlg.selectItemById(s.id);
		super.onShow();
		this.showHint(s.subtitle, -1);
	}

	@Override
	protected final void buildExtras(final ChartComponent root)
	{
		this.addChoice(root, 1, null, GraphicsUtil.getFrame(25), -1);
		this.addButton(root, 2, "MORE", null, -1);
	}

	@Override
	protected final void onPageChosen(final int pageIndex)
	{
		GameScreen.instance.resetTransitions();
		final HintDialog dlg = (HintDialog) BaseNode.getPrototype(235);
		dlg.target = this.target;
		GameMain.game.setScene(dlg);
	}
}
