package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: resource packs, text layout, dialogue lines, the save record store and sound.
 *
 * A pack (/res/*.bin) is big-endian: u2 entry count, one u4 length per entry, then the entries.
 * A string.bin entry is four shorts (page size in characters, left x, top y, line height) and the
 * text as readUTF. A dialoge.bin entry is one chapter as readUTF: lines split by '\n', each line
 * "speaker|frame|body".
 */
public final class ByteUtil
{
    private static Random generator = new Random();
    private static RecordStore store;
    private static int[] slots;
    /**
     * One player per sound.bin entry: 0 is the music, 1 to 9 the effects.
     */
    private static javax.microedition.media.Player[] sounds;
    private static javax.microedition.media.Player effect;
    private static javax.microedition.media.Player music;

    public static final int random(int n)
    {
        // The result is 0 to n-1. n must be positive.
        return generator.nextInt(n);
    }

    /**
     * Big-endian unsigned value of len bytes.
     */
    public static final int readInt(byte[] data, int off, int len)
    {
        int value = 0;
        for(int i = 0; i < len; i++)
        {
            // The mask stops sign extension. Bytes 0x01 0x2C give 300. With len 4 and the top bit
            // set, the result is negative.
            value = value << 8 | data[off + i] & 0xFF;
        }
        return value;
    }

    public static final InputStream openResource(String path, int index) throws IOException
    {
        return open(path, index, new int[1]);
    }

    /**
     * Opens the pack, stores the length of entry index in length[0] and leaves the stream at the
     * entry's first byte.
     */
    private static DataInputStream open(String path, int index, int[] length) throws IOException
    {
        DataInputStream in = new DataInputStream(ByteUtil.class.getResourceAsStream(path));
        int count = in.readUnsignedShort();
        int skip = 0;
        // The whole length table is read because the entries start after it. An index at or past
        // count leaves length[0] at 0.
        for(int i = 0; i < count; i++)
        {
            int len = in.readInt();
            if(i < index)
            {
                skip += len;
            }
            else if(i == index)
            {
                length[0] = len;
            }
        }
        // skip may skip fewer bytes than asked, so it is repeated until the entry's start.
        while(skip > 0)
        {
            skip -= (int)in.skip(skip);
        }
        return in;
    }

    public static final byte[] readEntry(String path, int index)
    {
        try
        {
            int[] length = new int[1];
            DataInputStream in = open(path, index, length);
            byte[] data = new byte[length[0]];
            in.readFully(data);
            in.close();
            return data;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    public static final int readByte(InputStream is) throws IOException
    {
        // The cast gives a signed value, -128 to 127.
        return (byte)is.read();
    }

    public static final short readShort(InputStream is) throws IOException
    {
        // read returns 0 to 255, so no mask is needed. 0xFF 0xFE gives -2.
        return (short)(is.read() << 8 | is.read());
    }

    public static final Image loadImage(String path, int index)
    {
        try
        {
            byte[] data = readEntry(path, index);
            // A missing entry gives null data; data.length then throws into the catch and null is
            // returned.
            return Image.createImage(data, 0, data.length);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the text of a string.bin entry. params: [0] text length, [1] page size, [2] left x,
     * [3] top y, [4] line height, the last four passed on to drawPaged.
     */
    public static final String loadText(String path, int index, int[] params)
    {
        try
        {
            DataInputStream in = open(path, index, new int[1]);
            // params[0] is set only after the text is read.
            for(int i = 1; i < 5; i++)
            {
                params[i] = in.readShort();
            }
            String text = in.readUTF();
            in.close();
            params[0] = text.length();
            return text;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * End of the line starting at start: the text is cut before a '\n' or before the first
     * character that would pass width w.
     */
    private static int lineEnd(Font font, String s, int start, int w)
    {
        int end = start;
        int width = 0;
        // The width is summed as it goes. The character that would pass w ends the line and is not
        // counted.
        while(end < s.length() && s.charAt(end) != '\n' && (width += font.charWidth(s.charAt(end))) <= w)
        {
            end++;
        }
        return end;
    }

    /**
     * Draws page characters from off, wrapped between x and the mirrored margin of the 176 px
     * screen, one line every lineHeight px from y, in the current colour. True on the last page.
     */
    public static final boolean drawPaged(Graphics g, String s, int off, int page, int x, int y,
                                          int lineHeight, int anchor)
    {
        // page counts characters. With length 250 and page 100, off 0 draws 0 to 99 and returns
        // false, while off 200 draws to 250 and returns true.
        int last = Math.min(off + page, s.length());
        String text = s.substring(off, last);
        int start = 0;
        while(start < text.length())
        {
            // The right margin mirrors x. At x 8 the line is 160 px wide.
            int end = lineEnd(g.getFont(), text, start, 176 - 2 * x);
            g.drawString(text.substring(start, end), x, y, anchor);
            y += lineHeight;
            // A '\n' is consumed and never drawn.
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
        return last == s.length();
    }

    /**
     * Dialogue body wrapped to width w: skips the first off lines and draws the next step lines
     * from (x, y), lineHeight apart. True when the last line is on screen.
     */
    public static final boolean drawWrappedText(Graphics g, String s, int off, int step, int x, int y,
                                                int w, int lineHeight, boolean outlined, int outline, int face)
    {
        int start = 0;
        // Lines before off are measured only, to find where line off starts.
        for(int line = 0; line < off + step && start < s.length(); line++)
        {
            int end = lineEnd(g.getFont(), s, start, w);
            if(line >= off)
            {
                if(outlined)
                {
                    drawText(g, s.substring(start, end), x, y, 20, outline, face);
                }
                else
                {
                    g.setColor(face);
                    g.drawString(s.substring(start, end), x, y, 20);
                }
                y += lineHeight;
            }
            start = end < s.length() && s.charAt(end) == '\n' ? end + 1 : end;
        }
        // True once every character has been passed.
        return start >= s.length();
    }

    /**
     * One line with a one-pixel outline in the first colour and the face in the second.
     */
    public static final void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int face)
    {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(face);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Soft-key labels in the bottom corners: left key on the left, right key on the right.
     */
    private static void drawSoftKeys(Graphics g, int w, int h, boolean left, boolean right,
                                      String leftLabel, String rightLabel)
    {
        if(left)
        {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. Both labels sit on the last pixel
            // row.
            drawText(g, leftLabel, 2, h - 1, 36, 15360, 16580429);
        }
        if(right)
        {
            drawText(g, rightLabel, w - 2, h - 1, 40, 15360, 16580429);
        }
    }

    /**
     * Labels "next page" and "back".
     */
    public static final void drawPageBackKeys(Graphics g, int w, int h, boolean left, boolean right)
    {
        drawSoftKeys(g, w, h, left, right, "\u7ffb\u9875", "\u8fd4\u56de");
    }

    /**
     * Labels "next page" and "skip".
     */
    public static final void drawPageSkipKeys(Graphics g, int w, int h, boolean left, boolean right)
    {
        drawSoftKeys(g, w, h, left, right, "\u7ffb\u9875", "\u8df3\u8fc7");
    }

    /**
     * Labels "yes" and "no".
     */
    public static final void drawYesNoKeys(Graphics g, int w, int h, boolean left, boolean right)
    {
        drawSoftKeys(g, w, h, left, right, "\u662f", "\u5426");
    }

    public static final void drawFill(Graphics g, int x, int y, int w, int h, int rgb)
    {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * All lines of one chapter, entry chapter of the dialogue pack.
     */
    public static final String loadDialogue(String path, int chapter)
    {
        try
        {
            DataInputStream in = open(path, chapter, new int[1]);
            String list = in.readUTF();
            in.close();
            return list;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Line i of a chapter, or null past the last line.
     */
    public static final String getLine(String list, int i)
    {
        int start = 0;
        for(; i > 0; i--)
        {
            // indexOf gives -1 when no newline is left, so start 0 means line i does not exist.
            start = list.indexOf('\n', start) + 1;
            if(start == 0)
            {
                return null;
            }
        }
        int end = list.indexOf('\n', start);
        return end < 0 ? list.substring(start) : list.substring(start, end);
    }

    public static final String getSpeaker(String line)
    {
        // These three expect two '|' in the line. Without them, substring or parseInt throws.
        return line.substring(0, line.indexOf('|'));
    }

    public static final int getFrame(String line)
    {
        int bar = line.indexOf('|');
        return Integer.parseInt(line.substring(bar + 1, line.indexOf('|', bar + 1)));
    }

    public static final String getBody(String line)
    {
        return line.substring(line.indexOf('|', line.indexOf('|') + 1) + 1);
    }

    /**
     * Opens the save record store and keeps count int slots in memory.
     */
    public static final void openStore(int count)
    {
        // The slots exist and start at 0 before the store opens, so readSlot and writeSlot work
        // even if opening fails.
        slots = new int[count];
        try
        {
            store = RecordStore.openRecordStore("save", true);
        }
        catch(Exception e)
        {
            System.out.println("Exception: open record store " + e);
        }
    }

    /**
     * Reads the saved slots back into memory; without a record they stay as they are.
     */
    public static final void reload()
    {
        try
        {
            // Only record 1 is ever used. save adds it as the first record of a new store.
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int i = 0; i < slots.length; i++)
                {
                    // A record shorter than the slot count stops with an exception. Slots read
                    // before it keep the new values, the rest keep the old ones.
                    slots[i] = in.readInt();
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("Exception: read record store " + e);
        }
    }

    public static final int readSlot(int i)
    {
        return slots[i];
    }

    public static final void writeSlot(int i, int value)
    {
        slots[i] = value;
    }

    /**
     * Writes all slots as record 1 of the store.
     */
    public static final void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < slots.length; i++)
            {
                out.writeInt(slots[i]);
            }
            byte[] data = bytes.toByteArray();
            // Record 1 is overwritten if it exists; otherwise the first record is added.
            if(store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
        }
        catch(Exception e)
        {
            System.out.println("Exception: write record store " + e);
        }
    }

    /**
     * Sound switched on: one WAV player for each of the first n entries of the sound pack.
     */
    public static final void loadSounds(int n, String path)
    {
        // Players from an earlier load are closed first.
        closeSounds(n);
        sounds = new javax.microedition.media.Player[n];
        for(int i = 0; i < n; i++)
        {
            try
            {
                // An entry that fails leaves its player null, and playing that id lands in the
                // catch.
                sounds[i] = Manager.createPlayer(new ByteArrayInputStream(readEntry(path, i)), "audio/x-wav");
                sounds[i].prefetch();
            }
            catch(Exception e)
            {
                System.out.println("Exception: create player " + e);
            }
        }
    }

    /**
     * Sound switched off: closes the players.
     */
    public static final void closeSounds(int n)
    {
        if(sounds != null)
        {
            for(int i = 0; i < n; i++)
            {
                if(sounds[i] != null)
                {
                    sounds[i].close();
                }
            }
        }
        // Dropping the references makes isSoundPlaying and hasMusic report false.
        sounds = null;
        effect = null;
        music = null;
    }

    /**
     * Plays effect id on the one effect channel.
     */
    public static final void playSound(int id, int loops)
    {
        try
        {
            effect = sounds[id];
            effect.setLoopCount(loops);
            effect.start();
        }
        catch(Exception e)
        {
            // On a bad id or a null player nothing plays, and isSoundPlaying is false.
            effect = null;
        }
    }

    public static final boolean isSoundPlaying()
    {
        // Only STARTED counts. A player that has finished is no longer STARTED.
        return effect != null && effect.getState() == javax.microedition.media.Player.STARTED;
    }

    /**
     * Starts sound id as the music; loops -1 repeats it until stopMusic.
     */
    public static final void playMusic(int id, int loops)
    {
        try
        {
            music = sounds[id];
            music.setLoopCount(loops);
            music.start();
        }
        catch(Exception e)
        {
            music = null;
        }
    }

    public static final boolean hasMusic()
    {
        return music != null;
    }

    public static final void stopMusic()
    {
        try
        {
            if(music != null)
            {
                music.stop();
            }
        }
        catch(Exception e)
        {
        }
        // This is cleared even if stop threw, so resumeMusic will not restart it.
        music = null;
    }

    /**
     * Restarts the music only when it was not stopped by stopMusic, i.e. the system paused it.
     */
    public static final void resumeMusic()
    {
        try
        {
            if(music != null && music.getState() != javax.microedition.media.Player.STARTED)
            {
                music.start();
            }
        }
        catch(Exception e)
        {
        }
    }
}
