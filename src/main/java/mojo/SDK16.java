/*
 * Picks the canvas per device: a fixed list of model-name prefixes, one board and one device name
 * get PlatformCanvasVSyncMT, and every other device gets PlatformCanvasThread.
 */
package mojo;

import android.content.Context;
import android.os.Build;

public class SDK16 extends SDK14
{
  @Override
  public final PlatformCanvas createCanvas(Context context)
  {
    boolean useVSync;
    String modelName = Build.MODEL;
    String boardName = Build.BOARD;
    String deviceName = Build.DEVICE;
    // Null build fields become empty strings so the comparisons below cannot throw.
    if (modelName == null)
       modelName = "";
    if (boardName == null)
       boardName = "";
    if (deviceName == null)
       deviceName = "";

    if (!modelName.startsWith("Nexus") && !modelName.startsWith("GT-I9100") && !modelName.startsWith("GT-I9300") && !boardName.equals("cardhu") && !deviceName.equals("evita"))
      useVSync = false;
    else
    {
      useVSync = true;
    }
    if (useVSync)
       return new PlatformCanvasVSyncMT(context);
    return new PlatformCanvasThread(context);
  }
}
