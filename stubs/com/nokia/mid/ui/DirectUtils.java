package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls. It hands out a DirectGraphics that draws through the MIDP Graphics it wraps.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format)
            {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    for (int col = 0; col < width; col++)
                    {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 15) * 17 : 255;
                        argb[row * width + col] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8
                                | (p & 15) * 17;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, true);
            }
        };
    }
}
