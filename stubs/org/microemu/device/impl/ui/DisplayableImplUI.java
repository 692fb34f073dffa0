// Stand-in for MicroEmulator's DisplayableImplUI: as on a phone, the soft keys also offer the focused Form item's own commands.
package org.microemu.device.impl.ui;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

public class DisplayableImplUI implements DisplayableUI {

	protected Displayable displayable;

	private Vector commands = new Vector();

	protected DisplayableImplUI(Displayable displayable) {
		this.displayable = displayable;
	}

	public void addCommandUI(CommandUI cmd) {
		if (commands.contains(cmd)) {
			return;
		}
		int at = commands.size();
		while (at > 0 && cmd.getCommand().getPriority() < ((CommandUI) commands.elementAt(at - 1)).getCommand().getPriority()) {
			at--;
		}
		commands.insertElementAt(cmd, at);
		if (displayable.isShown()) {
			updateCommands();
		}
	}

	public void removeCommandUI(CommandUI cmd) {
		commands.removeElement(cmd);
		if (displayable.isShown()) {
			updateCommands();
		}
	}

	public void setCommandListener(javax.microedition.lcdui.CommandListener l) {
	}

	public void hideNotify() {
	}

	public void showNotify() {
		updateCommands();
	}

	public void invalidate() {
	}

	// Only the Displayable's own commands (Displayable.getCommands() reads this list).
	public Vector getCommandsUI() {
		return commands;
	}

	// A Form's getCommands() adds the focused item's commands (as item commands the Display hands to its
	// ItemCommandListener); the soft keys get that list.
	private Vector shownCommands() {
		if (!(displayable instanceof Form)) {
			return commands;
		}
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			Vector all = (Vector) m.invoke(displayable);
			Vector shown = new Vector();
			for (int i = 0; i < all.size(); i++) {
				shown.addElement(new CommandImplUI((Command) all.elementAt(i)));
			}
			return shown;
		} catch (Exception e) {
			return commands;
		}
	}

	private void updateCommands() {
		CommandManager.getInstance().updateCommands(shownCommands());
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		if (ma == null) {
			return;
		}
		DisplayAccess da = ma.getDisplayAccess();
		if (da != null) {
			da.repaint();
		}
	}
}
