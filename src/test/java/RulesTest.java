/*
 * Checks combat, experience, movement reach, unit removal, save loading and stage building by
 * calling the game's static methods directly, not through keys. borrow waits until no battle runs,
 * saves the campaign values and map fields, then swaps in a 5x3 field with its own grid, terrain
 * costs and empty dead list; giveBack puts the saved values back and clears what the test built.
 * The unit helper also enters each unit in Unit.grid, so reach and removal see it. The last test
 * instead builds each real stage through setupBattle while it holds the canvas lock.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, run on a small field of their own while the game waits outside a
 * battle. Each test gives back the static state it borrows.
 */
public class RulesTest extends Play {
    /**
     * Campaign values and map size, saved before each test and restored after it.
     */
    private int energy;
    private int faction;
    private int level;
    /**
     * The arrays are cloned in borrow, so writes made by a test never reach these saved copies.
     */
    private int[] counts;
    private int[] ranks;
    private int[] bonus;
    private int columns;
    private int rows;

    @BeforeClass
    public static void startGame() throws Exception {
        // Shares the MIDlet that Play starts only once.
        start();
    }

    /** A 5x3 field of open ground, tile 1, with tile 2 costing 10. */
    @Before
    public void borrow() {
        // Mode 2 with no transition means no battle runs, so the game loop is not using the battle
        // fields swapped below.
        waitFor("the game outside a battle", () -> BattleCanvas.mode == 2 && !canvas().transitioning, 20000);
        energy = BattleCanvas.energy;
        faction = BattleCanvas.faction;
        level = Master.level;
        counts = BattleCanvas.unitCounts.clone();
        ranks = BattleCanvas.unitRanks.clone();
        bonus = BattleCanvas.unitExperience.clone();
        columns = BattleCanvas.mapColumns;
        rows = BattleCanvas.mapRows;
        BattleCanvas.mapColumns = 5;
        BattleCanvas.mapRows = 3;
        BattleCanvas.tileSheet = new SpriteSheet("/guan1.png", 9, 2);
        // Tiles 0 and 1 cost 1 and tile 2 costs 10; the only tile 2 lies at (2,2), which no 3-move
        // reach can enter.
        BattleCanvas.terrainCost = new byte[] {1, 1, 10};
        BattleCanvas.mapTiles = new byte[][] {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 2, 1, 1}};
        // Indexed grid[row][col]: 3 rows of 5.
        Unit.grid = new Unit[3][5];
        // A fresh dead list for the damage and removal calls.
        Unit.deadUnits = new Vector();
    }

    @After
    public void giveBack() {
        BattleCanvas.energy = energy;
        BattleCanvas.faction = faction;
        Master.level = level;
        BattleCanvas.unitCounts = counts;
        BattleCanvas.unitRanks = ranks;
        BattleCanvas.unitExperience = bonus;
        BattleCanvas.mapColumns = columns;
        BattleCanvas.mapRows = rows;
        BattleCanvas.tileSheet = null;
        BattleCanvas.terrainCost = null;
        BattleCanvas.mapTiles = null;
        // Clears the turn flag, reach results, path and unit lists, so nothing from this small
        // field is left for the next test or the game.
        BattleCanvas.playerTurn = false;
        BattleCanvas.reachNodes.clear();
        BattleCanvas.movePath.removeAllElements();
        Unit.grid = null;
        Unit.deadUnits = null;
        Unit.ownUnits = null;
        Unit.enemyUnits = null;
        Unit.ownCount = 0;
        Unit.enemyCount = 0;
        Unit.selectedUnit = null;
        Unit.targetUnit = null;
    }

    /** A rank 0 machine gunner's stats (type 0's table). */
    private static Unit unit(int col, int row, int type, boolean friendly) {
        // The constructor's values are followed by explicit stats, and the unit is entered in the
        // grid at its cell.
        Unit u = new Unit(col, row, type, 0, 0, friendly ? 255 : 0);
        u.type = type;
        u.attack = 20;
        u.defense = 16;
        u.armor = 10;
        u.hitChance = 70;
        u.hp = 100;
        u.maxHp = 100;
        u.nextHp = 100;
        Unit.grid[row][col] = u;
        return u;
    }

    @Test
    public void attackHitsMissesClampsAndCountersAtHalf() {
        Unit a = unit(0, 1, 0, true);
        Unit d = unit(1, 1, 0, false);
        Unit.selectedUnit = a;
        Unit.targetUnit = d;
        BattleCanvas.unitExperience[0] = 0;
        a.hitChance = 100;
        // 2*20 attack less 10 armor, 91 to 109 percent; hp waits for the caller unless captured.
        int damage = Unit.computeDamage(false, 0, false);
        assertTrue(damage >= 27 && damage <= 32);
        assertEquals(100 - damage, d.nextHp);
        assertEquals(100, d.hp);
        damage = Unit.computeDamage(false, 0, true);
        assertEquals(100 - damage, d.hp);
        // Two attacks at equal level add 1 each to type 0's bar.
        assertEquals(2, BattleCanvas.unitExperience[0]);
        // A miss deals nothing and still earns experience.
        a.hitChance = 0;
        assertEquals(0, Unit.computeDamage(false, 0, true));
        assertEquals(3, BattleCanvas.unitExperience[0]);
        // Armor above the hit gives 0, not a heal.
        a.hitChance = 100;
        d.armor = 100;
        int hp = d.hp;
        assertEquals(0, Unit.computeDamage(false, 0, true));
        assertEquals(hp, d.hp);
        // Against a ranged defender the attacker's defense counts.
        d.armor = 10;
        d.isRanged = true;
        a.defense = 30;
        damage = Unit.computeDamage(false, 0, false);
        // The defense is 30, so 2*30 less 10 armor gives 50; 91 to 109 percent of that gives 45 to
        // 54.
        assertTrue(damage >= 45 && damage <= 54);
        // The counter runs the other way at half damage and earns nothing.
        d.hitChance = 100;
        int exp = BattleCanvas.unitExperience[0];
        damage = Unit.computeDamage(true, 0, true);
        // 30 at 91 to 109 percent is 27.3 to 32.7; halved, 13 to 16.
        assertTrue(damage >= 13 && damage <= 16);
        assertEquals(100 - damage, a.hp);
        assertEquals(exp, BattleCanvas.unitExperience[0]);
        // The commander's blast scales with the reticle's accuracy instead of a roll.
        a.type = 6;
        a.attack = 40;
        a.defense = 60;
        d.armor = 4;
        d.isRanged = false;
        // 50 is the reticle's accuracy; the same attacker gets 36 against an open defender and 56
        // against a ranged one, where its defense 60 counts in place of its attack 40.
        assertEquals(36, Unit.computeDamage(false, 50, false));
        d.isRanged = true;
        assertEquals(56, Unit.computeDamage(false, 50, false));
    }

    @Test
    public void experienceOverflowsIntoTheNextRank() {
        Unit a = unit(0, 1, 0, true);
        Unit b = unit(3, 1, 0, true);
        Unit other = unit(4, 1, 1, true);
        Unit d = unit(1, 1, 0, false);
        // d is two levels above a, so the attack earns 1 + 2 = 3.
        d.level = 2;
        d.hp = 1;
        Unit.ownUnits = new Unit[] {a, b, other};
        Unit.ownCount = 3;
        Unit.selectedUnit = a;
        Unit.targetUnit = d;
        a.hitChance = 100;
        BattleCanvas.unitRanks[0] = 0;
        BattleCanvas.unitExperience[0] = 80;
        // Two levels up earns 3 for the attack and 6 times that for the kill: 101, capped at 100.
        Unit.computeDamage(false, 0, true);
        assertEquals(0, d.hp);
        // A kill queues the defender in deadUnits rather than removing it at once.
        assertTrue(Unit.deadUnits.contains(d));
        assertEquals(100, BattleCanvas.unitExperience[0]);
        // The 1 above the cap is kept in overflowExperience and becomes the new bar after the
        // rank-up.
        assertEquals(1, Unit.overflowExperience);
        assertTrue(Unit.levelUp(a));
        assertEquals(1, BattleCanvas.unitRanks[0]);
        assertEquals(1, BattleCanvas.unitExperience[0]);
        assertEquals(1, a.level);
        assertEquals(1, b.level);
        // The rank-up reaches every own unit of type 0, not only the attacker: b goes to 130 maxHp
        // and is healed to it.
        assertEquals(130, b.maxHp);
        assertEquals(130, b.hp);
        // other is type 1 and stays at level 0.
        assertEquals(0, other.level);
        // No rank-up below a full bar, at the top rank, for an enemy or for nobody.
        assertFalse(Unit.levelUp(a));
        BattleCanvas.unitExperience[0] = 100;
        BattleCanvas.unitRanks[0] = 3;
        assertFalse(Unit.levelUp(a));
        BattleCanvas.unitRanks[0] = 0;
        assertFalse(Unit.levelUp(d));
        assertFalse(Unit.levelUp(null));
    }

    @Test
    public void reachFollowsTerrainPassesFriendsAndStopsAtEnemies() {
        Unit a = unit(0, 1, 0, true);
        unit(1, 1, 0, true);
        Unit e = unit(1, 0, 0, false);
        Unit.selectedUnit = a;
        BattleCanvas.playerTurn = true;
        // Floods 3 moves from (0,1); the printout marks reachable cells with 'o', row by row from
        // the top.
        BattleCanvas.floodReach(0, 1, 3, null);
        StringBuilder reach = new StringBuilder();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 5; c++) {
                Node n = (Node) BattleCanvas.reachNodes.get(new Integer(3 * c + r));
                reach.append(n != null && n.reachable ? 'o' : '.');
            }
            reach.append('|');
        }
        // Row 0: (2,0) is reached through the friend's (1,1) and (2,1) in three moves, while the
        // enemy's (1,0) stays shut. Row 1: the start and the friend's cell are not marked. Row 2:
        // (2,2) costs 10.
        assertEquals("o.o..|..oo.|oo...|", reach.toString());
        // The path to (2,0) runs through the friend's cell, start cell last.
        BattleCanvas.moveUnitTo(2, 0);
        assertSame(a, Unit.grid[0][2]);
        assertNull(Unit.grid[1][0]);
        // Four nodes, target first: (2,0), (2,1), (1,1), (0,1).
        assertEquals(4, BattleCanvas.movePath.size());
        Node start = (Node) BattleCanvas.movePath.lastElement();
        assertEquals(0, start.col);
        assertEquals(1, start.row);
        assertEquals(1, ((Node) BattleCanvas.movePath.elementAt(2)).col);
        // On the enemy's side its own cell counts and cells beside a target become attack spots.
        place(a, 0, 1);
        Unit.selectedUnit = e;
        Unit.targets = new Unit[] {a};
        Unit.targetCount = 1;
        // The flood now runs for the enemy's side.
        BattleCanvas.playerTurn = false;
        BattleCanvas.clearAttackSpots();
        BattleCanvas.floodReach(1, 0, 3, null);
        assertTrue(BattleCanvas.foundAttackSpot);
        // Of a's free neighbours (0,0) and (0,2), only (0,0) lies in reach: a blocks the way past
        // it, (1,1) holds a's friend and (2,2) costs 10.
        assertEquals(1, BattleCanvas.attackSpotCounts[0]);
        assertEquals(0, BattleCanvas.attackSpots[0][0].col);
        assertEquals(0, BattleCanvas.attackSpots[0][0].row);
        // Key 3 is 3*1+0, the enemy's own cell (1,0), marked reachable on this side.
        assertTrue(((Node) BattleCanvas.reachNodes.get(new Integer(3))).reachable);
    }

    @Test
    public void defeatedUnitsLeaveTheirSideAndCount() {
        Unit a = unit(0, 1, 0, true);
        Unit b = unit(2, 1, 1, true);
        Unit c = unit(3, 1, 0, true);
        Unit x = unit(1, 0, 7, false);
        Unit y = unit(4, 0, 7, false);
        Unit.ownUnits = new Unit[] {a, b, c};
        Unit.ownCount = 3;
        Unit.enemyUnits = new Unit[] {x, y};
        Unit.enemyCount = 2;
        BattleCanvas.unitCounts[0] = 2;
        BattleCanvas.energy = 100;
        int kills = canvas().enemiesKilled;
        int lost = canvas().unitsLost;
        // An empty dead list changes nothing.
        Unit.removeDefeated(15);
        assertEquals(2, Unit.enemyCount);
        Unit.deadUnits.addElement(x);
        Unit.targetUnit = x;
        Unit.removeDefeated(15);
        // 15 is paid for the defeated enemy: 100 to 115.
        assertEquals(115, BattleCanvas.energy);
        assertEquals(1, Unit.enemyCount);
        // y moves up into slot 0, and the target reference is dropped.
        assertSame(y, Unit.enemyUnits[0]);
        assertNull(Unit.grid[0][1]);
        assertNull(Unit.targetUnit);
        assertEquals(kills + 1, canvas().enemiesKilled);
        // A lost unit swaps the last one into its slot and shrinks the army.
        Unit.deadUnits.addElement(a);
        Unit.selectedUnit = a;
        // A lost own unit pays nothing.
        Unit.removeDefeated(15);
        assertEquals(115, BattleCanvas.energy);
        assertEquals(2, Unit.ownCount);
        assertSame(c, Unit.ownUnits[0]);
        assertSame(b, Unit.ownUnits[1]);
        // a's type count drops from 2 to 1.
        assertEquals(1, BattleCanvas.unitCounts[0]);
        assertEquals(lost + 1, canvas().unitsLost);
        assertNull(Unit.selectedUnit);
    }

    private static byte[] writeRecord(byte[] record) throws Exception {
        // Opens the store, creating it if absent, and swaps record 1, returning the previous
        // bytes; MIDP's getRecord throws when record 1 does not exist.
        RecordStore store = RecordStore.openRecordStore("AngelWarSave", true);
        byte[] old = store.getRecord(1);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        return old;
    }

    @Test
    public void loadGameReadsTheSaveLayout() throws Exception {
        boolean valid = Master.saveValid;
        boolean vibration = Master.vibrationOn;
        int army = BattleCanvas.armySize;
        byte[] record = new byte[Master.saveSize];
        record[2] = 1;
        record[3] = 3;
        // 232 lies past the byte range, so it is stored cast; read unsigned after byte 3, it gives
        // 3 * 256 + 232 = 1000 energy.
        record[4] = (byte) 232;
        record[5] = 2;
        record[7] = 5;
        record[8] = 1;
        record[11] = 0;
        record[70 + 2] = 8;
        record[78 + 2] = 8;
        // Rank and experience are stored per type from offsets 30 and 50: type 8 gets rank 2 and
        // 40 experience.
        record[30 + 8] = 2;
        record[50 + 8] = 40;
        byte[] old = writeRecord(record);
        try {
            Master.loadGame();
            assertTrue(Master.saveValid);
            assertEquals(1000, BattleCanvas.energy);
            assertEquals(5, Master.level);
            assertFalse(Master.vibrationOn);
            assertEquals(1, BattleCanvas.faction);
            assertEquals(2, BattleCanvas.armySize);
            assertEquals(2, BattleCanvas.unitCounts[8]);
            assertEquals(2, BattleCanvas.unitRanks[8]);
            assertEquals(0, BattleCanvas.unitRanks[3]);
            assertEquals(40, BattleCanvas.unitExperience[8]);
            // Without byte 8 at 1 nothing is taken from the record.
            record[8] = 0;
            writeRecord(record);
            BattleCanvas.energy = 7;
            Master.saveValid = false;
            Master.loadGame();
            assertEquals(7, BattleCanvas.energy);
            assertFalse(Master.saveValid);
        } finally {
            // Puts the old record back and restores the cached save bytes and flags, even when an
            // assert failed.
            writeRecord(old);
            Master.saveData = old;
            Master.saveValid = valid;
            Master.vibrationOn = vibration;
            BattleCanvas.armySize = army;
        }
    }

    @Test
    public void everyStageBuildsFromLevelData() {
        BattleCanvas c = canvas();
        int before = 0;
        // The canvas lock keeps the game loop from ticking while each stage is built and released.
        synchronized (c) {
            try {
                BattleCanvas.faction = 0;
                for (int stage = 0; stage <= 8; stage++) {
                    Arrays.fill(BattleCanvas.unitCounts, 0);
                    // Eight type 0 units on every stage, so ownCount is 8 each time.
                    BattleCanvas.unitCounts[0] = 8;
                    Master.level = stage;
                    c.setupBattle();
                    assertEquals(BattleCanvas.mapRows, LevelData.maps[stage].length);
                    for (int r = 0; r < BattleCanvas.mapRows; r++) {
                        assertEquals(BattleCanvas.mapColumns, LevelData.maps[stage][r].length);
                        for (int col = 0; col < BattleCanvas.mapColumns; col++) {
                            int tile = BattleCanvas.mapTiles[r][col];
                            // Tile 0 never appears, and each tile has an entry in terrainCost.
                            assertTrue(tile >= 1 && tile < BattleCanvas.terrainCost.length);
                        }
                    }
                    // One unit a cell, a few more enemies each stage.
                    assertEquals(8, Unit.ownCount);
                    assertEquals(LevelData.objectData[stage].length, Unit.enemyCount);
                    // before starts at 0, so stage 0 needs at least one enemy.
                    assertTrue(Unit.enemyCount > before);
                    before = Unit.enemyCount;
                    for (int i = 0; i < Unit.enemyCount; i++) {
                        Unit e = Unit.enemyUnits[i];
                        assertTrue(e.type >= 7 && e.type <= 13 && e.level >= 0 && e.level <= 3);
                    }
                    for (int i = 0; i < 8; i++) {
                        Unit u = Unit.ownUnits[i];
                        if (stage == 8) {
                            assertTrue(u.col >= 6 && u.col <= 9 && u.row >= 16 && u.row <= 17);
                        } else {
                            // Own units start in the first two columns, in the four rows around
                            // the middle; with 20 rows, that is rows 8 to 11.
                            assertTrue(u.col <= 1 && u.row >= BattleCanvas.mapRows / 2 - 2 && u.row <= BattleCanvas.mapRows / 2 + 1);
                        }
                    }
                    // Frees the stage before the next one is built.
                    c.releaseResources();
                }
            } finally {
                // Puts the game back as the title screen it waited in: mode 2 at stage -1.
                BattleCanvas.mode = 2;
                Master.stage = -1;
            }
        }
    }
}
