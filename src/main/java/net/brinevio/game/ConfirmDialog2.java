/*
 * Builds a modal dialog whose rows are the non-blank message lines and whose buttons depend on the
 * mode given to the constructor. Every way out resets the shared input state and then sends one
 * event: 1 for OK or YES, and 0 for CANCEL, NO or forwardToTarget. Mode 1 offers OK alone, mode 3
 * offers CANCEL and OK, and any other mode offers NO and YES.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.ResourceIndex;
import mojo.TextLayout2;

/**
 * Modal confirmation dialog showing message lines with OK, OK/CANCEL or YES/NO buttons; it reports
 * the chosen index when dismissed.
 */
public final class ConfirmDialog2 extends AbstractGameScreen
{
    private int mode;
    private String[] lines;

    public ConfirmDialog2(int buttonMode, String[] messageLines)
    {
        mode = buttonMode;
        lines = messageLines;
    }

    @Override
    protected final void forwardToTarget()
    {
        // Dismissing the dialog this way counts as the negative choice and sends event 0, the same
        // as the CANCEL or NO button.
        GameScreen.instance.resetInput();
        sendEvent(0, null);
    }

    @Override
    public final void onEvent(int type, Object source, Object data)
    {
        // Action id 2 is the CANCEL or NO button and 1 is the OK or YES choice; any other id is
        // ignored.
        int actionId = ((Widget) source).getActionId();
        if (actionId == 2)
        {
            GameScreen.instance.resetInput();
            sendEvent(0, null);
            return;
        }
        if (actionId == 1)
        {
            GameScreen.instance.resetInput();
            sendEvent(1, null);
        }
    }

    @Override
    protected final void buildMenu(ChartComponent root)
    {
        addPanel(root, 40, scaled(10));
        root.setLayout(new BoxLayout(8, 2));
        Border center = new Border();
        center.marginTop = 5;
        center.marginLeft = 8;
        center.marginBottom = 8;
        TextLayout2 f = ResourceIndex.lookup(3);
        for (int i = 0; i < lines.length; i++)
        {
            String text = lines[i];
            // Blank entries take no row.
            if (JsonUtils.isBlank(text))
                continue;
            Label btn = addSelectableLabel(root, text, f, -1, center);
            btn.setAlignment(16);
        }
    }

    @Override
    protected final void buildExtras(ChartComponent root)
    {
        if (mode == 1)
        {
            addChoice(root, 1, "OK", null, -1);
        }
        else
        {
            if (mode == 3)
            {
                addButton(root, 2, "CANCEL", null, -1);
                addChoice(root, 1, "OK", null, -1);
            }
            else
            {
                addButton(root, 2, "NO", null, -1);
                addChoice(root, 1, "YES", null, -1);
            }
        }
    }
}
