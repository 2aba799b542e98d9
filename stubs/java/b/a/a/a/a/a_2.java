/*
 * Stand-in (stubs/) for the device location service's connection result, under the name the
 * project's code uses (sensors/LocationService).
 */
package b.a.a.a.a;

public class a_2 {
}
