// Stand-in for StandOut's window flags (wei.mark.standout, not served here), as ActiveBookingFloatingMeterView.getFlags returns them.
package wei.mark.standout.constants;

/**
 * Bits a StandOutWindow returns from getFlags for a window.
 */
public class StandOutFlags {

	/** Dragging the window's body moves the window. */
	public static final int FLAG_BODY_MOVE_ENABLE = 1;

	/** A moved window is kept inside the screen. */
	public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 1;
}
