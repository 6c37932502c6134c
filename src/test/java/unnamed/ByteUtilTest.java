/*
 * Checks how ByteUtil pages and wraps text, splits dialogue lines and saves slots, on the phone
 * the test starts. Lines is a Graphics that records the strings drawStrings sends it and draws
 * nothing, so a test can compare that text with the source and measure it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text, dialogue and save rules the menu screens rest on. */
public class ByteUtilTest
{
    /** Records the strings drawn; the font is the phone's default one. */
    static final class Lines extends Graphics
    {
        final List<String> drawn = new ArrayList<String>();

        public Font getFont()
        {
            return Font.getDefaultFont();
        }

        public void drawString(String s, int x, int y, int anchor)
        {
            drawn.add(s);
        }

        public void setColor(int rgb)
        {
        }
    }

    @BeforeClass
    public static void phone() throws Exception
    {
        Phone.start();
        // Waits up to 15 s for game state 23.
        assertTrue("the game has opened its record store", Phone.reaches(23, 15000));
    }

    @Test
    public void pagesShowAllTheTextInLinesThatFitAndEndOnTheLastPageOnly()
    {
        // loadText fills p: p[1] is the page length in characters and p[2] the side margin, so
        // each line must fit in 176 - 2 * p[2] px. p[3] and p[4] are passed on unchanged.
        int[] p = new int[5];
        String help = ByteUtil.loadText("/res/string.bin", 0, p);
        // two full pages, and two full pages and one character
        for (String text : new String[] {help.substring(0, 2 * p[1]), help.substring(0, 2 * p[1] + 1)})
        {
            StringBuilder all = new StringBuilder();
            for (int off = 0; off < text.length(); off += p[1])
            {
                Lines g = new Lines();
                boolean last = off + p[1] >= text.length();
                assertEquals("end at " + off, last, ByteUtil.drawPaged(g, text, off, p[1], p[2], p[3], p[4], 20));
                for (String line : g.drawn)
                {
                    assertTrue(line, g.getFont().stringWidth(line) <= 176 - 2 * p[2]);
                    all.append(line);
                }
            }
            // Newlines break lines but are never drawn, so the drawn lines joined together equal
            // the text without them.
            assertEquals(text.replace("\n", ""), all.toString());
        }
    }

    @Test
    public void wrappedTextShowsTwoLinesPerConfirmAndIsDoneOnlyWhenAllAreShown()
    {
        String row = new String(new char[30]).replace('\0', '\u5b57');
        String body = row + "\n" + row;
        StringBuilder all = new StringBuilder();
        boolean done = false;
        // Each call shows two lines starting at line off. The cap of 20 stops the loop if done
        // never comes.
        for (int off = 0; !done && off < 20; off += 2)
        {
            Lines g = new Lines();
            done = ByteUtil.drawWrappedText(g, body, off, 2, 17, 0, 150, 16, false, 0, 0xFFFFFF);
            // Every confirm shows two lines, except a final one that may show a single line.
            assertTrue(g.drawn.size() == 2 || done && g.drawn.size() == 1);
            for (String line : g.drawn)
            {
                all.append(line);
            }
        }
        assertTrue(done);
        assertEquals(body.replace("\n", ""), all.toString());
    }

    @Test
    public void dialogueLinesSplitIntoSpeakerFrameAndBody()
    {
        // A line reads speaker|frame|body, and the body keeps any further "|". getLine returns
        // null past the last line.
        String list = "A|1|first\nSpeaker B|0|x|y";
        assertEquals("A|1|first", ByteUtil.getLine(list, 0));
        String last = ByteUtil.getLine(list, 1);
        assertNull(ByteUtil.getLine(list, 2));
        assertEquals("Speaker B", ByteUtil.getSpeaker(last));
        assertEquals(0, ByteUtil.getFrame(last));
        assertEquals("x|y", ByteUtil.getBody(last));
        assertEquals(1, ByteUtil.getFrame(ByteUtil.getLine(list, 0)));
    }

    @Test
    public void slotsSurviveSaveAndReloadAndASecondSaveReplacesTheFirst()
    {
        // Slot 0 holds the chapter and slot 6 the score, as FlowTest uses them.
        ByteUtil.writeSlot(0, 3);
        ByteUtil.writeSlot(6, 777);
        ByteUtil.save();
        // Not saved, so reload brings back the saved 777.
        ByteUtil.writeSlot(6, 1);
        ByteUtil.reload();
        assertEquals(777, ByteUtil.readSlot(6));
        ByteUtil.writeSlot(6, 5);
        ByteUtil.save();
        // Reopening the store resets the slots in memory, so the values below can only come from
        // the record store.
        ByteUtil.openStore(12); // as the game's start: fresh slots, the store opened again
        ByteUtil.reload();
        assertEquals(3, ByteUtil.readSlot(0));
        assertEquals(5, ByteUtil.readSlot(6));
    }
}
