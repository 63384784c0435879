/*
 * Declares an empty class with no members.
 */
package sss.buoy;

class Locations {
}
