import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a screen with a fixed amount of text per page, among other things like images.
 */
class PagedTextScreen extends SoftKeyCanvas {

	/** A reference to the instance of the main class. */
	private App app;

	/** The text to display in the screen. */
	private String text;

	/** The positions of the line breaks in the text. */
	private int[] indices;

	/** The number of lines of text. */
	private int lines;

	/** The index of the first line to show at the screen. */
	protected int firstLine;

	/** The number of lines to show at each page. */
	private int linesPerPage;

	/** The colour of the page indicators. */
	private int arrowColor=0x00fdff80;

	/** The background colour. */
	private int backColor=0x00010623;

	/** The anchor used to position the text. */
	private int anchor=Graphics.LEFT;

	/** The index of the central image in the selected sprite sheet. */
	private int imageIndex=-1;

	/** The horizontal point to use in the text positioning (refer to anchor for more information). */
	private int textX=0;

	/** The vertical point to use in the text positioning (refer to anchor for more information). */
	private int textY=0;

	/** The height available for the text. */
	private int height;

	/** The position where the image has to be placed. */
	private int align;

	/** The index of the sprite sheet used for the central image. */
	private int sheet;

	/** Whether to draw the logo instead of the soft keys. */
	private boolean useOverlay;

	/** Whether or not to draw a border around the screen. */
	private boolean border=false;

	/** The border colour to use, if `border` is true. */
	private int borderColor;
	
	private Image image;
	
	/**
	 * True while setContent swaps the text and line table. Paint returns early then, so it never
	 * sees them half-built.
	 */
	private boolean suspended;

	/**
	 * The default constructor of the class.
	 *
	 * @param app a reference to the instance of the main class.
	 * @param text a string with the new text contents.
	 * @param anchor the anchor used to position the text. Can be -1 to keep the last set value.
	 * @param x the horizontal coordinate of the text.
	 * @param y the vertical coordinate of the text. Can be -1 for the top of the screen.
	 * @param height the height of the text area. Can be -1 for all the available height.
	 * @param sheet the index of the sprite sheet that holds the central image.
	 * @param image the index of the central image in that sprite sheet, or -1 for none.
	 * @param imageAlign the alignment of the central image.
	 * @param logo whether the logo splash screen is shown.
	 * @param borderColor the border colour to use, if `bordered` is true.
	 * @param bordered whether or not to show a border in the defined color.
	 * @param accesoryImage an image to show on the screen, or null for none.
	 */
	public PagedTextScreen(App app, String text, int anchor, int x, int y, int height, int sheet, int image, int imageAlign, boolean logo, int borderColor, boolean bordered, Image accesoryImage) {

		// Calls to the superclass constructor.
		super(app, logo);

		this.app=app;
		
		// Changes the different values.
		this.setContent(text, anchor, x, y, height, sheet, image, imageAlign, logo, borderColor, bordered, accesoryImage);

	}
	

	/**
	 * Method that sets the contents of the screen.
	 *
	 * @param text a string with the new text contents.
	 * @param anchor the anchor used to position the text. Can be -1 to keep the last set value.
	 * @param x the horizontal coordinate of the text.
	 * @param y the vertical coordinate of the text. Can be -1 for the top of the screen.
	 * @param height the height of the text area. Can be -1 for all the available height.
	 * @param sheet the index of the sprite sheet that holds the central image.
	 * @param image the index of the central image in that sprite sheet, or -1 for none.
	 * @param imageAlign the alignment of the central image.
	 * @param logo whether the logo splash screen is shown.
	 * @param borderColor the border colour to use, if `bordered` is true.
	 * @param bordered whether or not to show a border in the defined color.
	 * @param accesoryImage an image to show on the screen, or null for none.
	 */
	public void setContent (String text, int anchor, int x, int y, int height, int sheet, int image, int imageAlign, boolean logo, int borderColor, boolean bordered, Image accesoryImage) {

		// Prepares the splash drawing.
		this.useOverlay=true;
		// Paints the logo overlay synchronously before the old content is released.
		this.repaint();
		this.serviceRepaints();

		// Ensures that the repaint has finished.
		Thread.yield();

		// Suspends painting while the contents change.
		this.suspended=true;

		// Releases some memory before continuing.
		this.releaseContent();

		// Resets the scrolling position.
		this.firstLine=0;
		
		// Updates some of the variables.
		this.logoEnabled=logo;
		this.borderColor=borderColor;
		if(anchor!=-1)
			this.anchor=anchor;
		this.sheet=sheet;
		this.imageIndex=image;
		this.align=imageAlign;
		this.image=accesoryImage;
		this.border=bordered;
		this.textY=(y==-1)?0:y;
		// Room for text is the screen height minus the soft-key bar and the top offset. A larger
		// requested height is cut down to it. E.g. a 10-row bar and y=5 leave 50 rows.
		this.height=65-this.app.interfaceRes.entryHeight(2)-this.textY;
		this.height=(height==-1||height>this.height)?this.height:height;
		if(this.textY<0)
			this.textY=0;
		// Whole lines only: 50 rows of 8-row lines give 6 lines per page.
		this.linesPerPage=this.height/this.app.sprites.lineHeight();
		this.textX=x;
		this.text=text;

		// Gets the different line indices.
		this.lines=1;
		for(int i=0; i<this.text.length(); ++i)
			if(this.text.charAt(i)=='\n')
				++this.lines;
		// indices[j] holds the position of the j-th newline. The last slot is never written and is
		// never used as a line end. E.g. "ab\ncd" gives 2 lines and indices {2, 0}.
		indices=new int[this.lines];
		for(int i=0, j=0; i<this.text.length(); ++i)
			if(this.text.charAt(i)=='\n')
				this.indices[j++]=i;

		// Resumes painting.
		this.suspended=false;

		// Hides the overlay and repaints.
		this.useOverlay=false;
		this.repaint();
		this.serviceRepaints();

		// Ensures that the repaint has finished.
		Thread.yield();
	}


	protected synchronized void paint(Graphics graphics) {

		if(suspended)
			return;
		
		// Clears the area where the content is shown.
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(this.backColor);
		graphics.fillRect(0, 0, 96, 65);

		// Draws the central image, if any.
		if(this.imageIndex>=0||image!=null) {
			int imageWidth;
			int imageHeight;
			// The accessory image sets the size. If a sheet image is also set, both are drawn at
			// the same position.
			if(image!=null) {
				imageWidth=image.getWidth();
				imageHeight=image.getHeight();
			}
			else {
				imageWidth=this.app.gameScreen.spriteSheets[this.sheet].entryWidth(this.imageIndex);
				imageHeight=this.app.gameScreen.spriteSheets[this.sheet].entryHeight(this.imageIndex);
			}
			int posY=0;
			int posX=0;
			// TOP pins the image to the top. Otherwise it sits on the soft-key bar, and VCENTER
			// halves that offset. E.g. a 20-row image over a 10-row bar goes at 35, or 17 when
			// centred.
			if((this.align&Graphics.TOP)==Graphics.TOP)
				posY=0;
			else {
				posY=65-this.app.interfaceRes.entryHeight(2)-imageHeight;
				if((this.align&Graphics.VCENTER)==Graphics.VCENTER)
					posY/=2;
			}
			if((this.align&Graphics.LEFT)==Graphics.LEFT)
				posX=0;
			else {
				posX=96-imageWidth;
				if((this.align&Graphics.HCENTER)==Graphics.HCENTER)
					posX/=2;
			}
			if(this.imageIndex>=0)
				this.app.gameScreen.spriteSheets[this.sheet].drawEntryDefault(graphics, this.imageIndex, posX, posY, Graphics.TOP|Graphics.LEFT);
			if(image!=null)
				graphics.drawImage(image, posX, posY, Graphics.TOP|Graphics.LEFT);
		}

		// Draws all the lines, one by one, which are inside the visible area.
		int index, lineStart;
		// lineStart begins just after the newline before firstLine. At most linesPerPage lines are
		// drawn.
		for(index=this.firstLine, lineStart=(this.firstLine>0)?this.indices[this.firstLine-1]+1:0; index<this.lines&&index-this.firstLine<this.linesPerPage; ++index) {
			// The last line has no trailing newline, so it runs to the end of the text.
			if(index+1==this.lines)
				this.app.sprites.drawText(graphics, this.text.substring(lineStart), this.textX, this.textY+(index-this.firstLine)*this.app.sprites.lineHeight(), this.anchor);
			else this.app.sprites.drawText(graphics, this.text.substring(lineStart, this.indices[index]), this.textX, this.textY+(index-this.firstLine)*this.app.sprites.lineHeight(), this.anchor);
			lineStart=this.indices[index]+1;
		}

		// Draws the page indicators.
		graphics.setClip(0, 0, 96, 65);
		int xAux;
		boolean topPage=(this.firstLine>0);
		boolean bottomPage=(this.firstLine+this.linesPerPage<this.lines);
		// With both arrows, the down arrow is centred at column 52 and the up arrow at 46. An
		// arrow shown alone is moved to column 49.
		xAux=topPage?0:-3;
		if(bottomPage) {
			// Each arrow is drawn first as a background-coloured outline one pixel wider, then
			// filled in the arrow colour, so it stands out over text or images.
			graphics.setColor(this.backColor);
			graphics.fillRect(50+xAux, 59, 5, 1);
			graphics.fillRect(49+xAux, 60, 7, 1);
			graphics.fillRect(50+xAux, 61, 5, 1);
			graphics.fillRect(51+xAux, 62, 3, 1);
			graphics.fillRect(52+xAux, 63, 1, 1);
			graphics.setColor(this.arrowColor);
			graphics.fillRect(50+xAux, 60, 5, 1);
			graphics.fillRect(51+xAux, 61, 3, 1);
			graphics.fillRect(52+xAux, 62, 1, 1);
		}
		xAux=bottomPage?0:3;
		if(topPage) {
			graphics.setColor(this.backColor);
			graphics.fillRect(44+xAux, 63, 5, 1);
			graphics.fillRect(43+xAux, 62, 7, 1);
			graphics.fillRect(44+xAux, 61, 5, 1);
			graphics.fillRect(45+xAux, 60, 3, 1);
			graphics.fillRect(46+xAux, 59, 1, 1);
			graphics.setColor(this.arrowColor);
			graphics.fillRect(44+xAux, 62, 5, 1);
			graphics.fillRect(45+xAux, 61, 3, 1);
			graphics.fillRect(46+xAux, 60, 1, 1);
			graphics.setColor(this.backColor);
		}
		// The logo replaces the soft keys while the content is being swapped.
		if(this.useOverlay)
			this.drawLogo(graphics);
		else super.paintContent(graphics);
		
		// Draw border, if defined
		if (border) {
			// The border is drawn last so nothing covers it. The clip is reset because earlier
			// drawing can narrow it.
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(borderColor);
			graphics.drawRect(0, 0, 95, 64);
		}
	}
	
	
	protected void releaseContent() {

		// Releases some memory.
		this.image=null;
		this.text=null;
		// Drops the old text and image before setContent builds the new line table.
		System.gc();
	}	


	public void keyPressed(int keyCode) {

		// Ignores the keys if the splash screen is being shown.
		if(this.showingLogo)
			return;

		// Passes the key to the superclass, because of the splash screen.
		super.keyPressed(keyCode);
		if(!this.isShown())
			return;
		
		// Maps the key code to a game action.
		int gameAction=this.getGameAction(keyCode);
		switch(keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SOFT_RIGHT:
				// Soft keys go to the superclass only, never to paging.
				gameAction=0;
				break;

			case Canvas.KEY_NUM8:
				gameAction=Canvas.DOWN;
				break;

			case Canvas.KEY_NUM2:
				gameAction=Canvas.UP;
				break;
		}

		// Executes the corresponding actions.
		boolean paintPage=false;
		switch(gameAction) {

			// Changes the page so it shows the next one, if possible.
			case Canvas.DOWN:

				// Pages forward only when lines remain past the current page.
				if(this.firstLine+this.linesPerPage<this.lines) {
					if(this.app.settings.getSoundEnabled())
						this.app.playSound(0);
					this.firstLine+=this.linesPerPage;
					paintPage=true;
				}
			break;

			// Changes the page so it shows the previous one, if possible.
			case Canvas.UP:

				if(this.firstLine>0) {
					if(this.app.settings.getSoundEnabled())
						this.app.playSound(0);
					// Steps back a full page, floored at 0, so a firstLine off a page boundary
					// still reaches the top.
					if((this.firstLine-=this.linesPerPage)<0)
						this.firstLine=0;
					paintPage=true;
				}
			break;

		}

		// Paints the new page if it has changed.
		if(paintPage) {
			this.repaint();
			this.serviceRepaints();
		}

		// Ensures that the repaint has finished.
		Thread.yield();
	}


}
