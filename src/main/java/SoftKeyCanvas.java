/*
 * A full-screen canvas that draws two soft-key labels along the bottom of a 96x65 area and passes
 * left and right soft-key presses to a command listener. setCommands puts the commands into left
 * and right slots and derives a label and key type for each, which paintContent then reads to draw
 * text bars or resource entries. Until showNotify clears showingLogo, soft keys are neither drawn
 * nor handled, and only the small clock face is drawn, if logoEnabled is set. hideNotify pauses
 * the app only once the logo phase is over.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

class SoftKeyCanvas extends FullCanvas
{
	protected boolean paused;
	
	App app;
	public int buttonWidth, barHeight;
    protected boolean showingLogo;
    protected boolean logoEnabled;

    protected String[] labels = {null, null};
	// 0 = text button, 1 = select (black), 2 = select (white), 3 = OK, 5 = hidden
	protected int[] keyTypes = { 0, 0 };
	Command[] commands = {null, null};
	CommandListener listener;
	
	public SoftKeyCanvas(App app, boolean logoEnabled)
	{
		this.app = app;
        barHeight = app.lineHeight + 2;
		// Every text button gets this one width, whatever its label.
		buttonWidth = App.font.stringWidth("_select") + 2;
		showingLogo = true; paused = false;
		this.logoEnabled = logoEnabled;
	}
	
	protected synchronized void paint(Graphics g)
	{
		paintContent(g);
	}
    
    // Small clock face shown while the canvas is not yet visible
    protected void drawLogo(Graphics g)
    {
        final int x0 = 48, y0 = 32;
        final int r0 = 5;
        
        g.setColor(0xffffff);
        g.fillArc(x0 - r0 - 1, y0 - r0 - 1, r0 * 2 + 3, r0 * 2 + 3, 0, 360);
        g.setColor(0);
        g.drawArc(x0 - r0, y0 - r0, r0 * 2, r0 * 2, 0, 360);

        g.drawLine(x0, y0, x0, y0 - r0 + 2);
        g.drawLine(x0, y0, x0 + r0 - 3, y0);
    }

	protected void paintContent(Graphics g)
	{
		g.setClip(0,0,96,65);
		if(showingLogo) {
            if(logoEnabled) drawLogo(g);
        } else {
            if(labels[0] != null && keyTypes[0] != 5)
				drawSoftKey(g, labels[0], 0, keyTypes[0]);
			if(labels[1] != null && keyTypes[1] != 5)
				drawSoftKey(g, labels[1], 1, keyTypes[1]);
		}
    }

	protected void setCommands(Command c1, Command c2, CommandListener l)
	{
        if(c1 != null) {
            // A SCREEN command with priority 1 takes the left slot. Otherwise c2 takes the left
            // slot, even when it is null or does not match either.
            if(c1.getCommandType() == Command.SCREEN && c1.getPriority() == 1) {
                commands[0] = c1;
                commands[1] = c2;
            } else {
                commands[0] = c2;
                commands[1] = c1;
            }
        } else if(c2 != null) {
            if(c2.getCommandType() == Command.SCREEN && c2.getPriority() == 1) {
                commands[0] = c2;
                commands[1] = c1;
            } else {
                commands[0] = c1;
                commands[1] = c2;
            }
        } else {
            commands[0] = c1;
            commands[1] = c2;
        }
		listener = l;
		if(commands[0] != null)
			labels[0] = commands[0].getLabel();
		else labels[0] = null;
		if(commands[1] != null)
			labels[1] = commands[1].getLabel();
		else labels[1] = null;
		// Only non-null slots get a new type. An empty slot keeps its old type but is not drawn,
		// because its label is null.
		for(int i = 0; i < 2; ++i) {
			if(commands[i] != null) {
				if(labels[i].equals("_selectB"))
					keyTypes[i] = 1;
				else if(labels[i].equals("_selectW"))
					keyTypes[i] = 2;
				else if(labels[i].equals("OK"))
					keyTypes[i] = 3;
				else if(labels[i].equals("_empty"))
					keyTypes[i] = 5;
				else
					keyTypes[i] = 0;
			}
		}
	}
	
	protected void drawSoftKey(Graphics g, String label, int n, int keyType)
	{
		if(label == null)
			return;
		int entry = -1;
		int x, anchor;
		if(n == 0) {
			x = 0;
			anchor = Graphics.LEFT;
		} else {
			x = 95;
			anchor = Graphics.RIGHT;
		}
		switch(keyType) {
		case 0: {
				int y = 65 - barHeight;
				// The right bar starts buttonWidth left of column 95. Its two extra pixels run
				// past the 96-pixel clip.
				if(x > 0) x -= buttonWidth; 
				g.setColor(0);
				g.fillRect(x, y, buttonWidth + 2, barHeight);
				g.setColor(0xffffff);
				g.setFont(App.font);
				g.drawString(label, x + buttonWidth / 2 + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
				return;
			}
		// Types 1 and 2 share entry 1, and type 3 uses entry 2. Each is anchored at the bottom of
		// its side's corner.
		case 1: entry = 1; break;
		case 2: entry = 1; break;
		case 3: entry = 2; break;
		case 5: return;
		default: break;
		}
		if(entry < 0)
			return;
		app.interfaceRes.drawEntryDefault(g, entry, x, 65, anchor | Graphics.BOTTOM);
	}
	
	protected void keyPressed(int keyCode)
	{
		// Presses are ignored during the logo phase or while the canvas is not visible.
		if(showingLogo || !isShown())
			return;
		switch(keyCode) {
		case KEY_SOFT_LEFT: 
			if(commands[0] != null)
				listener.commandAction(commands[0], this);
			break;
		case KEY_SOFT_RIGHT: 
			if(commands[1] != null)
				listener.commandAction(commands[1], this);
			break;
		}
	}
	
	protected void reset()
	{
		showingLogo = true;
		paused = false;
		// serviceRepaints waits for the logo paint to finish before reset returns.
		if(logoEnabled) {
            repaint();
            serviceRepaints();
            Thread.yield();
        }
	}
	
	public void hideNotify()
	{
		// Hiding during the logo phase does not pause the app.
		if(showingLogo)
			paused = false;
		else {
			paused = true;
			app.pauseApp();
		}
	}
	
	public void showNotify()
	{
		// startApp runs on every show, and only then does the logo phase end.
		app.startApp();
		showingLogo = false;
	}
}
