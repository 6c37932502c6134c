package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
                // manipulation and format are ignored here; Nokia's drawPixels flips and rotates
                // by manipulation.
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
                // MicroEmulator's drawRGB copies pixels past the clip and without blending, so the
                // pixels go through an alpha image, which drawImage clips and blends as drawRGB should.
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
