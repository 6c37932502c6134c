package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls. drawPixels takes TYPE_USHORT_4444_ARGB pixels (format 4444), widens them to ARGB
 * 8888 and blends them over what is drawn below.
 */
public interface DirectGraphics
{
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
