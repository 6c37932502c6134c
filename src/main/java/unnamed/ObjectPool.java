package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: its tile map and every actor, indexed by pool slot. Slot 0 holds the player
 * (level record 0) and slot i the actor of level record i, so the link and target indexes inside
 * the records are pool indexes; actors spawned in play take the slots above the records. Slots are
 * never emptied: an actor that is not active leaves its slot free for the next spawn.
 *
 * /res/level.bin has one entry per chapter, big-endian: u2 cols, u2 rows, cols * rows tile ids
 * (row major, 16 px tiles), u2 record count, per record u1 length and the record ([0] type, [1-2]
 * x px, [3-4] y px of the feet, [5] state, [6] extraParam, [7..] per type), u2 event count and 8
 * bytes per event: kind, u2 x px, u2 y px, three parameters. An event fires once the player
 * reaches its x within 80 px of its y: kind 0 tutorial card (parameter 0 not 0 for the move hint),
 * kind 1 ambush (BossEnemy type, how many, spawn side), kind 2 checkpoint.
 */
public final class ObjectPool
{
    public static Actor2[] objects;
    public static int count;
    /**
     * One flag per level record: true once the record was spawned, so it is not spawned again
     * while the flag stays set, even after its actor died.
     */
    public static boolean[] recordSpawned;
    public static StagePool spriteSheet;
    public static StagePool bannerSprite;
    public static StagePool sceneSprite;
    public static int loadProgress;
    public static int currentStageId = -1;
    private static int loadSteps = 1;
    /**
     * Colours of the tile ids: 1, 4, 6 and 10 solid, 2 one-way, 3 ladder, 5 ledge.
     */
    private static final int[] tileColors = {
        0, 7031339, 10518592, 8413216, 7368816, 4877099, 5263504, 7031339,
        7031339, 7031339, 9453632, 7031339, 7031339, 7031339, 7031339, 7031339
    };
    public Actor2 player;
    /**
     * Running ambush: its event index + 1, or 0. GameScreen zeroes it and the wave counters on a
     * revive, which calls the ambush off.
     */
    public int eventStep;
    public int eventTimer;
    public int waveIndex;
    public int waveTimer;
    public int spawnCount;
    public int spawnTimer;
    /**
     * Wave enemies still alive; BossEnemy counts it down when one of them dies.
     */
    public int enemyCount;
    private GameScreen screen;
    private TileMap tileMap;
    private int cols;
    private int rows;
    private byte[] tiles;
    private byte[][] records;
    private byte[] events;
    private boolean[] eventDone;
    private Actor2 hudTarget;
    private Actor2[] carriers;
    private Actor2[] drawOrder;

    public static final int totalLoadSteps()
    {
        return loadSteps;
    }

    /**
     * New session: empties the pool and loads the three resident UI sheets.
     */
    public static final void resetAll()
    {
        // Three steps for the three sheets loaded below.
        loadSteps = 3;
        objects = new Actor2[0];
        recordSpawned = new boolean[0];
        count = 0;
        currentStageId = -1;
        spriteSheet = StagePool.load(45, 1);
        loadProgress++;
        bannerSprite = StagePool.load(46, 1);
        loadProgress++;
        sceneSprite = StagePool.load(47, 1);
        loadProgress++;
    }

    /**
     * Builds chapter stageId from its level.bin entry: the tile map, the animations of every actor
     * type (claimed with state 2, for the records and whatever they spawn) and one actor per
     * record. Only the player is active until enter.
     */
    public static final ObjectPool create(GameScreen s, int stageId)
    {
        byte[] data = ByteUtil.readEntry("/res/level.bin", stageId);
        ObjectPool pool = new ObjectPool();
        pool.screen = s;
        pool.cols = ByteUtil.readInt(data, 0, 2);
        pool.rows = ByteUtil.readInt(data, 2, 2);
        // off skips the 4-byte size header and one byte per tile.
        int off = 4 + pool.cols * pool.rows;
        int recordCount = ByteUtil.readInt(data, off, 2);
        // 42 counts the tile map and animation slots 0 to 40, plus one step per record. The loop
        // below advances loadProgress on every slot, loaded or not.
        loadSteps = 42 + recordCount;

        pool.tiles = new byte[pool.cols * pool.rows];
        System.arraycopy(data, 4, pool.tiles, 0, pool.tiles.length);
        pool.tileMap = new TileMap(pool.cols, pool.rows, pool.tiles);
        loadProgress++;

        // slots 33 and 34 are the dialogue portraits, 35 and 36 belong to no actor
        for(int slot = 0; slot <= 40; slot++)
        {
            if(slot < 33 || slot > 36)
            {
                Animation.load(slot, 2);
            }
            loadProgress++;
        }

        // 32 spare slots sit above the records for actors spawned in play.
        objects = new Actor2[recordCount + 32];
        recordSpawned = new boolean[recordCount];
        count = 0;
        pool.records = new byte[recordCount][];
        off += 2;
        for(int i = 0; i < recordCount; i++)
        {
            // The length byte is unsigned, so a record holds up to 255 bytes.
            byte[] record = new byte[data[off] & 0xFF];
            System.arraycopy(data, off + 1, record, 0, record.length);
            off += 1 + record.length;
            pool.records[i] = record;
            // The slot equals the record index, which the link and target bytes rely on.
            pool.place(build(record[0] & 0xFF), i);
            loadProgress++;
        }
        pool.player = objects[0];
        // Only the player is loaded here. rewind loads the other records and sets them inactive.
        pool.player.loadBytes(pool.records[0]);

        pool.events = new byte[ByteUtil.readInt(data, off, 2) * 8];
        System.arraycopy(data, off + 2, pool.events, 0, pool.events.length);
        pool.eventDone = new boolean[pool.events.length / 8];
        pool.rewind();
        currentStageId = stageId;
        return pool;
    }

    /**
     * The actor class of a type, with its animation: a.bin slot = type, 100 uses 10 and 200, 300
     * and 400 use 26.
     */
    private static Actor2 build(int type)
    {
        // Type 100 uses slot 10. Every other type above 40 uses 26.
        Animation animation = Animation.load(type > 40 ? (type == 100 ? 10 : 26) : type, 2);
        switch(type)
        {
        case 0:
            return new Player2(type, animation);
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 14:
        case 15:
        case 30:
        case 38:
            return new BossEnemy(type, animation);
        case 10:
        case 100:
            return new Player(type, animation);
        case 26:
        case 200:
        case 300:
        case 400:
            return new Player3(type, animation);
        default:
            // Includes the carrier (type 16) and the doors and switches (17, 18).
            return new MobSprite(type, animation);
        }
    }

    private void place(Actor2 actor, int slot)
    {
        actor.registry = this;
        actor.screen = screen;
        actor.tileMap = tileMap;
        actor.poolIndex = slot;
        objects[slot] = actor;
        // count is one past the highest slot filled and never shrinks until dispose.
        if(slot >= count)
        {
            count = slot + 1;
        }
    }

    /**
     * Puts every record back as the level starts: loaded, not spawned. Switch and door states
     * kept by MobSprite are dropped, events and the wave start over.
     */
    private void rewind()
    {
        MobSprite.hiddenIds.clear();
        MobSprite.heldIds.clear();
        // Slots from spawns in play, at or above records.length, are only deactivated.
        for(int i = 1; i < count; i++)
        {
            if(i < records.length)
            {
                objects[i].loadBytes(records[i]);
                recordSpawned[i] = false;
            }
            objects[i].active = false;
        }
        for(int e = 0; e < eventDone.length; e++)
        {
            eventDone[e] = false;
        }
        eventStep = 0;
        spawnCount = 0;
        spawnTimer = 0;
        enemyCount = 0;
        hudTarget = null;
    }

    /**
     * Restart of the same chapter; enter follows.
     */
    public final void stop()
    {
        rewind();
    }

    /**
     * Frees the level before the next create.
     */
    public final void dispose()
    {
        for(int i = 0; i < count; i++)
        {
            objects[i] = null;
        }
        count = 0;
        player = null;
        hudTarget = null;
    }

    /**
     * Starts play: a fresh player at its record, the camera on it, the records near the view
     * spawned.
     */
    public final void enter()
    {
        // newPlayer builds a fresh actor, so nothing of the old player carries over.
        newPlayer();
        screen.centerCameraOnPlayer();
        activateNearView();
    }

    private Actor2 newPlayer()
    {
        player = build(0);
        place(player, 0);
        player.loadBytes(records[0]);
        return player;
    }

    /**
     * Type -1 is a fresh player in slot 0. Any other type takes the first free slot above the
     * records; type 0 there is the pursuing form of the type 10 rival (Player), type 100.
     */
    public final Actor2 spawnActor(int type, int word)
    {
        Actor2 actor;
        if(type == -1)
        {
            actor = newPlayer();
        }
        else
        {
            // Spawns never take a record's slot, so a record can always come back in its own slot.
            int slot = records.length;
            // A null or inactive slot is free.
            while(slot < objects.length && objects[slot] != null && objects[slot].active)
            {
                slot++;
            }
            // chapter 6's turret shots (type 21, state 3) stay until they leave the view, so a
            // player who waits near it fills the 32 spare slots
            if(slot == objects.length)
            {
                // The array doubles, e.g. 40 to 80 slots. Existing actors keep their slots.
                Actor2[] grown = new Actor2[slot * 2];
                System.arraycopy(objects, 0, grown, 0, slot);
                objects = grown;
            }
            // a Player3 built here is a decoy: its constructor must not refill the boss's static energy
            int bossEnergy = Player3.energy;
            // Type 0 maps to 100 here, so a spawn never builds a Player2 in these slots.
            actor = build(type == 0 ? 100 : type);
            Player3.energy = bossEnergy;
            place(actor, slot);
            actor.active = true;
        }
        // For type -1 this replaces the state the player's record gave it.
        actor.setState(word);
        return actor;
    }

    /**
     * Re-evaluates the records around the view, as after a teleport.
     */
    public final void reset()
    {
        activateNearView();
    }

    /**
     * A record spawns when its spawn point is within 48 px of the view, and leaves play when that
     * point is out of range and its actor is more than 128 px outside the view.
     */
    private void activateNearView()
    {
        int left = screen.cameraX >> 10;
        int top = screen.cameraY >> 10;
        for(int i = 1; i < records.length; i++)
        {
            Actor2 actor = objects[i];
            int x = ByteUtil.readInt(records[i], 1, 2);
            int y = ByteUtil.readInt(records[i], 3, 2);
            // The view is 176 x 220 px, with a 48 px margin. At left 100, x may be 52 to 324.
            if(x >= left - 48 && x <= left + 176 + 48 && y >= top - 48 && y <= top + 220 + 48)
            {
                // The flag stops an in-range record from coming back after its actor died.
                if(!recordSpawned[i])
                {
                    recordSpawned[i] = true;
                    actor.loadBytes(records[i]);
                }
            }
            else if(actor.active && ((actor.posX >> 10) < left - 128 || (actor.posX >> 10) > left + 176 + 128
                    || (actor.posY >> 10) < top - 128 || (actor.posY >> 10) > top + 220 + 128))
            {
                actor.active = false;
                // Clearing the flag lets the record spawn again when its point is next in range.
                recordSpawned[i] = false;
            }
        }
    }

    /**
     * One game tick. Contacts happen inside tick, through Actor2.applyContacts.
     */
    public final void update()
    {
        // Up operates a door or switch the player stands at: Player2 turns it into usePressed
        // only while canUse is set, and clears canUse itself when it runs or is done.
        for(int i = 1; i < count; i++)
        {
            Actor2 o = objects[i];
            if(o.active && (o.type == 17 || o.type == 18)
               && player.intersects((o.posX >> 10) + o.leftEdge, (o.posY >> 10) + o.topEdge,
                                    (o.posX >> 10) + o.rightEdge, (o.posY >> 10) + o.bottomEdge))
            {
                Player2.canUse = true;
            }
        }

        // count is read on every pass, so actors spawned during this loop in higher slots tick
        // this same frame.
        for(int i = 0; i < count; i++)
        {
            Actor2 actor = objects[i];
            if(actor.active)
            {
                actor.tick();
                // tick may have removed the actor; then it does not move.
                if(actor.active)
                {
                    actor.updatePosition();
                }
            }
        }

        runEvents();
        activateNearView();
        screen.updateCamera();
    }

    private void runEvents()
    {
        int px = player.posX >> 10;
        int py = player.posY >> 10;
        for(int e = 0; e < eventDone.length; e++)
        {
            int at = e * 8;
            int x = ByteUtil.readInt(events, at + 1, 2);
            int y = ByteUtil.readInt(events, at + 3, 2);
            // Only in gameState 4, and never while an ambush runs. The player must be at or right
            // of x, and within 80 px of y.
            if(eventDone[e] || eventStep != 0 || GameScreen.gameState != 4 || px < x || Math.abs(py - y) > 80)
            {
                continue;
            }
            switch(events[at])
            {
            case 0:
                eventDone[e] = true;
                GameScreen.isMoveTutorial = events[at + 5] != 0;
                // a key still queued from before play would close the card unseen
                screen.clearInput();
                GameScreen.gameState = 22;
                break;
            case 1:
                // done only once beaten, so an ambush called off by a revive comes back
                eventStep = e + 1;
                waveIndex++;
                spawnCount = 0;
                spawnTimer = 0;
                screen.setCameraTarget(screen.cameraX, screen.cameraY);
                screen.clearInput();
                GameScreen.gameState = 28;
                break;
            case 2:
                // 16-pixel units; the revive puts the player 10 px right and 20 px below them
                eventDone[e] = true;
                // Pixels become 16 px tiles. x 320 and y 240 give slots 20 and 13.
                ByteUtil.writeSlot(2, x >> 4);
                ByteUtil.writeSlot(4, (y >> 4) - 2);
                break;
            default:
                break;
            }
        }

        if(eventStep != 0)
        {
            int at = (eventStep - 1) * 8;
            // The count is a signed byte.
            if(spawnCount < events[at + 6])
            {
                spawnTimer++;
                // Spawns come 40 ticks apart, about 3.2 s at the 80 ms frame.
                if(spawnTimer >= 40)
                {
                    spawnTimer = 0;
                    spawnCount++;
                    enemyCount++;
                    BossEnemy enemy = (BossEnemy) spawnActor(events[at + 5], 0);
                    // The arguments are type, event y, spawn side and event x.
                    enemy.spawnAttackAt(events[at + 5], ByteUtil.readInt(events, at + 3, 2), events[at + 7],
                                        ByteUtil.readInt(events, at + 1, 2));
                }
            }
            else if(enemyCount <= 0)
            {
                eventDone[eventStep - 1] = true;
                eventStep = 0;
                screen.stopCameraTracking();
            }
        }
    }

    /**
     * Tiles in view as plain blocks, the active actors by layer (drawLayer, lowest first), then
     * the player's HUD and the bar of the last enemy hit.
     */
    public final void render(Graphics g)
    {
        int camX = screen.cameraX >> 10;
        int camY = screen.cameraY >> 10;
        g.setClip(0, 0, 176, 220);
        g.setColor(1583160);
        g.fillRect(0, 0, 176, 220);
        // Rows and columns start at the camera's tile and stop at the map end or the view's far
        // edge.
        for(int row = camY / TileMap.tileHeight; row < rows && row * TileMap.tileHeight < camY + 220; row++)
        {
            for(int col = camX / TileMap.tileWidth; col < cols && col * TileMap.tileWidth < camX + 176; col++)
            {
                int tile = tiles[row * cols + col];
                if(tile != 0)
                {
                    // The mask keeps the index inside the 16 colours, negative byte ids included.
                    g.setColor(tileColors[tile & 15]);
                    g.fillRect(col * TileMap.tileWidth - camX, row * TileMap.tileHeight - camY,
                               TileMap.tileWidth, TileMap.tileHeight);
                }
            }
        }

        if(drawOrder == null || drawOrder.length < count)
        {
            // Sized to objects.length so growth in spawnActor is covered.
            drawOrder = new Actor2[objects.length];
        }
        int n = 0;
        for(int i = 0; i < count; i++)
        {
            Actor2 actor = objects[i];
            if(actor.active)
            {
                int k = n++;
                // Insertion sort that keeps equal layers in slot order, so lower slots draw first.
                while(k > 0 && drawOrder[k - 1].drawLayer > actor.drawLayer)
                {
                    drawOrder[k] = drawOrder[k - 1];
                    k--;
                }
                drawOrder[k] = actor;
            }
        }
        for(int i = 0; i < n; i++)
        {
            drawOrder[i].drawView(g, 0, 0);
        }

        // The clip is reset because each drawView leaves it on its sprite.
        g.setClip(0, 0, 176, 220);
        player.paintHud(g, hudTarget);
        if(hudTarget != null && hudTarget.active)
        {
            hudTarget.paintHud(g, hudTarget);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * The active carriers, for landOnPlatform; how many in countOut[0].
     */
    public final Actor2[] collectEntities(int[] countOut)
    {
        if(carriers == null || carriers.length < count)
        {
            // Entries past countOut[0] are left from earlier calls.
            carriers = new Actor2[objects.length];
        }
        int n = 0;
        for(int i = 0; i < count; i++)
        {
            if(objects[i].active && objects[i].isPlatform())
            {
                carriers[n++] = objects[i];
            }
        }
        countOut[0] = n;
        return carriers;
    }

    public final void setHudTarget(Actor2 a)
    {
        hudTarget = a;
    }

    public final int getMapWidth()
    {
        return cols * TileMap.tileWidth;
    }

    public final int getMapHeight()
    {
        return rows * TileMap.tileHeight;
    }
}
