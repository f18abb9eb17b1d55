import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu used to pick one of a list of labels.
 */
public class LabelPicker extends SoftKeyCanvas {

	/** A reference to the instance of the main class. */
	protected App app;

	/** The list of labels to show at the menu. */
	protected String[] items;

	/** The current selected item. */
	protected int selected=1;
	
	private int panelHeight;
	private int panelTop;

	/**
	 * The default constructor of the class.
	 * @param app a reference to the instance of the main class.
	 * @param labels the list of labels to show at the menu.
	 */
	public LabelPicker(App app, String[] labels) {

		super(app, true);

		this.app=app;
		this.items=labels;
		this.panelHeight=35;
		// The panel fills the bottom 35 rows of the 65-row screen, so it starts at row 30.
		this.panelTop=65-this.panelHeight;
	}


	protected synchronized void paint(Graphics graphics) {

		// Clears the entire screen.
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);

		// Draws the background image.
		this.app.interfaceRes.drawEntryDefault(graphics, 8, 48, 0, Graphics.HCENTER|Graphics.TOP);
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, this.panelTop, 96, this.panelHeight);

		// Draws the menu contents.
		graphics.setFont(App.font);
		graphics.setColor(0x000000);
		graphics.drawRect(0, this.panelTop+1, 95, this.panelHeight-2);
		graphics.setColor(0xffffff);
		graphics.fillRect(1, this.panelTop-this.app.lineHeight-3, 93, this.app.lineHeight+1);
		graphics.setColor(0x000000);
		graphics.drawRect(1, this.panelTop-this.app.lineHeight-4, 93, this.app.lineHeight+2);
		// items[0] is the title, drawn in its own box above the panel.
		graphics.drawString(this.items[0], 48, this.panelTop-2-this.app.lineHeight, Graphics.TOP|Graphics.HCENTER);
		graphics.setClip(0, this.panelTop, 96, this.panelTop+this.panelHeight);
		// Black bar behind the selected label, which is then drawn in white over it.
		graphics.fillRect(1, this.panelTop+4+this.app.lineHeight, 94, this.app.lineHeight+2);

		// Draws the next non-empty label below the selected one.
		int i=this.selected+1;
		while(true) {
			// The list must hold at least one non-empty label after the title, or this loop never
			// ends. Past the end it wraps to 1, so the title is never shown here.
			if(i>=this.items.length)
				i=1;
			if(this.items[i].length()>0)
				break;
			++i;
		}
		graphics.drawString(this.items[i], 48, this.panelTop+7+this.app.lineHeight*2, Graphics.TOP|Graphics.HCENTER);

		// Draws the previous non-empty label above the selected one.
		i=this.selected-1;
		while(true) {
			if(i<1)
				i=this.items.length-1;
			if(this.items[i].length()>0)
				break;
			--i;
		}
		graphics.drawString(this.items[i], 48, this.panelTop+3, Graphics.TOP|Graphics.HCENTER);

		graphics.setColor(0xffffff);
		graphics.drawString(this.items[this.selected], 48, this.panelTop+5+this.app.lineHeight, Graphics.TOP|Graphics.HCENTER);
		this.app.interfaceRes.drawEntryDefault(graphics, 6, 1, 64, Graphics.LEFT|Graphics.BOTTOM);

		// Draws the softkeys.
		super.paintContent(graphics);
	}


	public void keyPressed(int keyCode) {

		int gameAction;

		// Ignores the keys if the splash screen is being shown.
		if(this.showingLogo)
			return;

		// Passes the key to the superclass, because of the splash screen.
		super.keyPressed(keyCode);
		if(!this.isShown())
			return;

		// Maps the key code to a game action.
		gameAction=this.getGameAction(keyCode);
		switch(keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SOFT_RIGHT:
				// The superclass handles the soft keys. Zeroing the action stops them from also
				// moving the selection.
				gameAction=0;
				break;

			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM6:
				gameAction=Canvas.DOWN;
				break;

			case Canvas.KEY_NUM5:
				gameAction=Canvas.FIRE;
				break;

			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
				gameAction=Canvas.UP;
				break;
		}

		// Executes the corresponding actions.
		switch(gameAction) {
			case Canvas.UP:

				// Empty labels act as gaps and are skipped. Below 1 the selection wraps to the
				// last label, so items[0] is never selectable.
				do if(--this.selected<1)
					this.selected=this.items.length-1;
				while(this.items[this.selected].length()==0);
				this.repaint();
				this.serviceRepaints();
			break;

			case Canvas.DOWN:

				do if(++this.selected>=this.items.length)
					this.selected=1;
				while(this.items[this.selected].length()==0);
				this.repaint();
				this.serviceRepaints();
			break;

			case Canvas.FIRE:

				this.app.handleMenuAction(this);
			break;
		}

		// Ensures that the repaint has finished.
		Thread.yield();
	}
}
