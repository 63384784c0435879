package sss.buoy;

/**
 * Marker interface for side panels
 */
public interface SidePanel{}
