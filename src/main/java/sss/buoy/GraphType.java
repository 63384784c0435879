/*
 * Drawing styles a graph can use, as five named constants.
 */
package sss.buoy;

enum GraphType {LINE, POINT, FILL, CIRCLE, RADAR}
