/*
 * Abstract screen component that holds a title, an owning input handler, an active flag and an
 * integer mode. bind records the owner before calling the buildLayout hook, which subclasses
 * override to add content to the panel.
 */
package net.brinevio.game;

import mojo.Component;
import mojo.InputHandler;

public abstract class BaseScreen extends Component {
   protected String title;
   protected InputHandler owner;
   protected boolean active;
   private int mode;

   public final int getMode() {
      return this.mode;
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }

   public final void setTitle(String title) {
      this.title = title;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   protected final void bind(InputHandler owner, ChartComponent panel) {
      this.owner = owner;
      this.buildLayout(panel);
   }

   protected void buildLayout(ChartComponent panel) {
   }
}
