/*
 * Stand-in for the Capacitor splash screen plugin's internal show options; only the member
 * TaskRunnable uses.
 */
package u1;

public class i {
    /** The fade-in duration in milliseconds. */
    public Integer b;
}
