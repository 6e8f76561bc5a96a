/*
 * Declares Rocket as an empty class with no state or behaviour.
 */
package valvomex;

public class Rocket{
}
