/*
 * Plays the whole game through key presses, from the start-up logos to quitting the MIDlet, using
 * Play to send key codes and to wait, with a time bound, on static fields of Master, BattleCanvas,
 * Unit and MenuScreen. Private helpers wrap the common routes, such as the side choice into the
 * shop, picking a battle menu entry or aiming at a target, and private fields are read by
 * reflection through get. The tests depend on one another: c2 starts the battle that c3 to c9 keep
 * playing, c8 stores the snapshot that c9 compares, and z1 ends the MIDlet, so it must sort last.
 * Set-up steps that move or remove units hold the canvas lock, so each change lands between two
 * game ticks.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One test a job of ../shared/JOBS.md, played through the MIDlet in MicroEmulator. The game's state
 * is static and carries from test to test, so they run in name order, each from the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Play {

    /**
     * Play.start returns at once when the emulator already runs, so this class and RulesTest share
     * one MIDlet and all its static state.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * Presses RIGHT until the title cursor sits on index; a2 shows the cycle 0, 1, 2, 4, 6, so
     * index must be one of these or the loop never ends.
     */
    private static void select(int index) {
        while (menuScreen().selectedIndex != index) {
            action(Canvas.RIGHT);
        }
    }

    /** From the title menu through the side choice and the intro to the shop. */
    private static void newGame(final int side) {
        // Title entry 0 starts a new game, and fire opens the side choice as a sub-view.
        title();
        select(0);
        fire();
        assertTrue(menuScreen().inSubView);
        // blueSelected is true while blue is picked, so side 1 means blue; one RIGHT flips the
        // choice when it differs from the wanted side.
        if ((Boolean) get(menuScreen(), "blueSelected") != (side == 1)) {
            action(Canvas.RIGHT);
        }
        // The flip shows on a later tick, so the drawn side is waited for before fire confirms it.
        waitFor("the side drawn", () -> MenuScreen.selectedSide == side, 2000);
        fire();
        // The intro runs in mode 2 with Master.stage equal to the side number, 0 or 1; its
        // scrolling picture must be loaded before the key that skips it.
        waitFor("the intro", () -> Master.stage == side && BattleCanvas.mode == 2 && !canvas().transitioning, 10000);
        assertNotNull(canvas().scrollImage);
        fire();
        // Mode 0 is the shop; waiting for the transition to end keeps the next key from arriving
        // while the screen still changes.
        waitFor("the shop", () -> BattleCanvas.mode == 0 && !canvas().transitioning, 10000);
    }

    /**
     * Reads one of the canvas's Menu fields by name, such as buyMenu or activeMenu.
     */
    private static Menu menu(String name) {
        return (Menu) get(canvas(), name);
    }

    /** Moves the shop cursor: 0 征募部队, 1 解散部队, 2 开始战斗. */
    private static void shopPage(int index) {
        // Only DOWN is sent; c2 goes from page 2 to page 0 this way, so the cursor wraps after the
        // last page. The loop has no time bound of its own.
        while ((Integer) get(canvas(), "menuIndex") != index) {
            action(Canvas.DOWN);
        }
    }

    private static void startBattle() {
        shopPage(2);
        fire();
        // An accepted start shows at once as a transition; c2 shows the same key with an empty
        // army leaving transitioning false.
        assertTrue(canvas().transitioning);
        // battleReady is waited for as well as mode 1, so the helpers called next run only once
        // the canvas reports the battle ready.
        waitFor("the battle", () -> BattleCanvas.mode == 1 && !canvas().transitioning && (Boolean) get(canvas(), "battleReady"), 15000);
    }

    private static void state(final int screen) {
        // As the tests show, 3 is an open battle menu, 6 the move cursor, 7 the target cursor, 20
        // a message panel, 2 the battle's end and 22 saving.
        waitFor("screen state " + screen, () -> BattleCanvas.screenState == screen, 15000);
    }

    /** Waits for the player's free cursor with the camera at rest. */
    private static void idle() {
        // Besides turn and screen state 4, it waits until camera and cursor stop and the hovered
        // unit matches the grid cell under the cursor, so the next key acts on the cell the test
        // expects; an empty cell matches a null hoveredUnit.
        waitFor("the free cursor", () -> BattleCanvas.mode == 1 && BattleCanvas.screenState == 4 && BattleCanvas.playerTurn
                && !BattleCanvas.camera.moving && BattleCanvas.cursor != null && !BattleCanvas.cursor.moving
                && Unit.hoveredUnit == Unit.grid[BattleCanvas.cursor.row][BattleCanvas.cursor.col], 15000);
    }

    private static void cursorTo(int col, int row) {
        // Keeps the cursor object taken at entry; each key moves one cell, columns first, then
        // rows, so going from (0,3) to (2,2) sends RIGHT, RIGHT, UP.
        MovingPoint c = BattleCanvas.cursor;
        while (c.col != col || c.row != row) {
            action(c.col < col ? Canvas.RIGHT : c.col > col ? Canvas.LEFT : c.row < row ? Canvas.DOWN : Canvas.UP);
        }
        // The keys return before the cursor's slide ends, so the last step and the hover update
        // are waited for here.
        waitFor("the cursor's cell drawn", () -> !c.moving && Unit.hoveredUnit == Unit.grid[row][col], 5000);
    }

    /** Picks entry index of the open battle menu. */
    private static void choose(int index) {
        // State 3 means a battle menu is open; activeMenu is read only after that, so it is the
        // menu now showing.
        state(3);
        Menu m = (Menu) get(canvas(), "activeMenu");
        // Only DOWN is sent and the loop has no time bound, so index must be an entry that DOWN
        // reaches.
        while (m.cursor != index) {
            action(Canvas.DOWN);
        }
        fire();
    }

    /** Test set-up: takes a unit out as the game removes a defeated one. */
    private static void defeat(Unit u) {
        // Holding the canvas lock, as Play.key does, keeps the game from ticking between queuing
        // the unit and removing it.
        synchronized (canvas()) {
            Unit.deadUnits.addElement(u);
            // RulesTest shows removeDefeated(15) adding 15 energy for a defeated enemy, so the 0
            // here leaves energy as it was.
            Unit.removeDefeated(0);
        }
    }

    /** Test set-up: leaves one enemy with 1 hp and no armor beside the unit under the cursor, hit for sure. */
    private static Unit lastEnemyBesideSelected() {
        // Slot 1 is removed each time; RulesTest shows a later enemy moving into a removed slot,
        // so slot 0 keeps the same unit throughout.
        while (Unit.enemyCount > 1) {
            defeat(Unit.enemyUnits[1]);
        }
        Unit e = Unit.enemyUnits[0];
        besideSelected(e);
        // With 1 hp, no armor and a 100 percent hit, any hit kills, so one attack on this last
        // enemy ends the battle.
        e.hp = 1;
        e.armor = 0;
        Unit.selectedUnit.hitChance = 100;
        return e;
    }

    /** Test set-up: stands a unit on a free cell beside the selected one. */
    private static void besideSelected(Unit e) {
        Unit u = Unit.selectedUnit;
        // Tries right, left, up, then down as (col, row) offsets, and takes the first in-map cell
        // with no unit; terrain is not checked.
        int[][] sides = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}};
        for (int[] d : sides) {
            int col = u.col + d[0];
            int row = u.row + d[1];
            if (col >= 0 && col < BattleCanvas.mapColumns && row >= 0 && row < BattleCanvas.mapRows && Unit.grid[row][col] == null) {
                place(e, col, row);
                return;
            }
        }
        // fail throws, so the test stops here when all four cells are off the map or taken.
        fail("no free cell beside the selected unit");
    }

    /**
     * Builds one line from the campaign values and every unit on the grid, row by row, so two
     * snapshots match only when a load restores each saved value and each unit's cell.
     */
    private static String snapshot() {
        StringBuilder b = new StringBuilder();
        b.append(Master.stage).append(' ').append(BattleCanvas.turnNumber).append(' ').append(BattleCanvas.energy);
        // energyItem is dereferenced, so an energy block must lie on the map; c8 lays one before
        // saving, and loading must bring it back.
        b.append(' ').append(BattleCanvas.energyItem.col).append(',').append(BattleCanvas.energyItem.row);
        b.append(Arrays.toString(BattleCanvas.unitCounts)).append(Arrays.toString(BattleCanvas.unitRanks)).append(Arrays.toString(BattleCanvas.unitExperience));
        for (int r = 0; r < BattleCanvas.mapRows; r++) {
            for (int c = 0; c < BattleCanvas.mapColumns; c++) {
                Unit u = Unit.grid[r][c];
                if (u != null) {
                    b.append(" ").append(c).append(',').append(r).append(':').append(u.type).append('/').append(u.level).append('/')
                            .append(u.hp).append('/').append(u.isDone).append('/').append(u.isFriendly).append('/').append(u.searchRange);
                }
            }
        }
        return b.toString();
    }

    private static boolean reachable(int col, int row) {
        // reachNodes is keyed by mapRows*col+row; on RulesTest's 3-row field, cell (1,0) is key 3.
        // The new Integer matches the stored key by value.
        Node n = (Node) BattleCanvas.reachNodes.get(new Integer(BattleCanvas.mapRows * col + row));
        // A cell the flood never visited has no node and counts as unreachable.
        return n != null && n.reachable;
    }

    /** Attacks target with the unit under the cursor, through 攻击 and the target cursor. */
    private static void attack(final Unit target) {
        // On the target cursor, fire confirms the attack.
        aim(target);
        fire();
    }

    private static void aim(final Unit target) {
        // Fire opens the unit menu, entry 1 is 攻击, and state 7 is the target cursor.
        fire();
        choose(1);
        state(7);
        // Each RIGHT steps the target cursor; the loop ends on the target's cell and has no time
        // bound.
        while (BattleCanvas.cursor.col != target.col || BattleCanvas.cursor.row != target.row) {
            action(Canvas.RIGHT);
        }
        waitFor("the target under the cursor", () -> Unit.hoveredUnit == target, 5000);
    }

    @Test
    public void a1_logosLeadToTitleMenu() {
        // Play.start records each stage change while polling every 5 ms, so the three logos and
        // the title at -1 appear once each, in order.
        assertEquals(Arrays.asList(-4, -3, -2, -1), startStages);
        // Each logo stays until its 2 s timer runs out.
        for (int i = 0; i < 3; i++) {
            // The bound sits at 1500 ms, below the 2 s timer, which leaves room for the delay
            // before the 5 ms poll sees each change.
            assertTrue(startTimes.get(i + 1) - startTimes.get(i) >= 1500);
        }
    }

    @Test
    public void a2_titleMenuCycles() {
        title();
        // Entries 3 and 5 are skipped, so RIGHT runs 0, 1, 2, 4, 6 and back to 0, and LEFT runs
        // the same cycle in reverse.
        int[] right = {1, 2, 4, 6, 0};
        for (int i : right) {
            action(Canvas.RIGHT);
            assertEquals(i, menuScreen().selectedIndex);
        }
        int[] left = {6, 4, 2, 1, 0};
        for (int i : left) {
            action(Canvas.LEFT);
            assertEquals(i, menuScreen().selectedIndex);
        }
        // DOWN steps forward as RIGHT does, from 0 to 1; UP later steps back to 0.
        action(Canvas.DOWN);
        assertEquals(1, menuScreen().selectedIndex);
        // 读取进度 does nothing while no save exists.
        assertFalse(Master.saveValid);
        fire();
        // The pause gives a transition time to start before the check that none did.
        pause(300);
        assertFalse(canvas().transitioning);
        assertEquals(-1, Master.stage);
        action(Canvas.UP);
        assertEquals(0, menuScreen().selectedIndex);
    }

    @Test
    public void a3_helpPagesTurnAndWrap() {
        title();
        select(2);
        fire();
        assertTrue(menuScreen().inSubView);
        // pageCount and currentPage are byte fields, hence the cast to Byte before unboxing.
        int pages = (Byte) get(menuScreen(), "pageCount");
        assertTrue(pages > 1);
        assertEquals(1, (byte) (Byte) get(menuScreen(), "currentPage"));
        // The left soft key turns the page as fire does; fire on the last page wraps to page 1.
        key(LEFT_SOFT);
        assertEquals(2, (byte) (Byte) get(menuScreen(), "currentPage"));
        for (int page = 3; page <= pages; page++) {
            fire();
            assertEquals(page, (byte) (Byte) get(menuScreen(), "currentPage"));
        }
        fire();
        assertEquals(1, (byte) (Byte) get(menuScreen(), "currentPage"));
        // The right soft key closes help and goes back to the title menu.
        key(RIGHT_SOFT);
        assertFalse(menuScreen().inSubView);
        // Puts the title cursor back on entry 0.
        select(0);
    }

    @Test
    public void a4_soundSettingToggles() {
        title();
        // Entry 4 is the sound setting, and music starts off.
        select(4);
        assertFalse(BattleCanvas.musicEnabled);
        fire();
        // Inside the setting RIGHT picks on, and the left soft key applies it and closes.
        action(Canvas.RIGHT);
        key(LEFT_SOFT);
        assertFalse(menuScreen().inSubView);
        assertTrue(BattleCanvas.musicEnabled);
        // The right soft key leaves without taking the toggle.
        fire();
        // The choice moved with DOWN is dropped when the right soft key leaves.
        action(Canvas.DOWN);
        key(RIGHT_SOFT);
        assertTrue(BattleCanvas.musicEnabled);
        fire();
        // LEFT picks off and fire applies it, so fire confirms as the left soft key does.
        action(Canvas.LEFT);
        fire();
        assertFalse(menuScreen().inSubView);
        assertFalse(BattleCanvas.musicEnabled);
        // The walk and the attack play these two tracks.
        byte[][] tracks = (byte[][]) get(BattleCanvas.getMidiPlayer(canvas()), "tracks");
        for (int i = 0; i < 2; i++) {
            // Each of the first two tracks starts with "MThd", the header chunk of a standard MIDI
            // file.
            assertEquals("MThd", new String(tracks[i], 0, 4));
        }
        select(0);
    }

    @Test
    public void b1_blueSideBuysTheBlueSet() {
        // The blue side starts with faction 1 and the same 1300 energy as the red side in c1.
        newGame(1);
        assertEquals(1, BattleCanvas.faction);
        assertEquals(1300, BattleCanvas.energy);
        // The first fire opens 征募部队 and the second buys the entry under the cursor; for blue that
        // is type 7, and 1300 falls to 1150, a price of 150.
        fire();
        fire();
        assertEquals(1, BattleCanvas.unitCounts[7]);
        assertEquals(0, BattleCanvas.unitCounts[0]);
        assertEquals(1150, BattleCanvas.energy);
        // The first right soft key closes the buy menu.
        key(RIGHT_SOFT);
        // With an army the right soft key stays in the shop.
        key(RIGHT_SOFT);
        assertEquals(0, BattleCanvas.mode);
        // Selling on page 1 gives back 100 of the 150 paid: 1150 rises to 1250.
        shopPage(1);
        fire();
        fire();
        assertEquals(0, BattleCanvas.unitCounts[7]);
        assertEquals(1250, BattleCanvas.energy);
        // With the army empty again, the second right soft key leaves the shop, which title() then
        // waits for.
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        title();
    }

    @Test
    public void c1_newGameRedSideReachesTheShop() {
        // A new game drops b1's purchase: army 0 and 1300 energy again.
        newGame(0);
        assertEquals(0, BattleCanvas.faction);
        assertEquals(0, Master.stage);
        assertEquals(1300, BattleCanvas.energy);
        assertEquals(0, BattleCanvas.armySize);
    }

    @Test
    public void c2_shopBuysSellsAndStartsTheBattle() {
        // 开始战斗 needs a unit.
        shopPage(2);
        fire();
        // No transition starts within 200 ms, so the empty army kept the battle from starting.
        pause(200);
        assertFalse(canvas().transitioning);
        shopPage(0);
        fire();
        Menu buy = menu("buyMenu");
        // At 1300 energy entry 4 can be bought, and entries 5 and 6 cannot.
        assertTrue(buy.enabled[4]);
        assertFalse(buy.enabled[5]);
        assertFalse(buy.enabled[6]);
        // Eight type 0 units at 150 each take 1300 down to 100.
        for (int i = 0; i < 8; i++) {
            fire();
        }
        assertEquals(8, BattleCanvas.unitCounts[0]);
        assertEquals(8, BattleCanvas.armySize);
        assertEquals(100, BattleCanvas.energy);
        // After eight buys highlightOff is set, and a ninth fire leaves the army at 8 with 100
        // energy, below the 150 price.
        assertTrue(buy.highlightOff);
        fire();
        assertEquals(8, BattleCanvas.armySize);
        key(RIGHT_SOFT);
        shopPage(1);
        fire();
        // One type 0 unit refunds 100, so 100 plus 100 gives 200.
        assertEquals("收回能源: 100", menu("refundMenu").labels[0]);
        fire();
        assertEquals(7, BattleCanvas.unitCounts[0]);
        assertEquals(200, BattleCanvas.energy);
        key(RIGHT_SOFT);
        shopPage(0);
        fire();
        buy = menu("buyMenu");
        // At 200 energy entry 1 is enabled and entry 2 is not.
        assertTrue(buy.enabled[1]);
        assertFalse(buy.enabled[2]);
        key(RIGHT_SOFT);
        // Set-up: energy as if won in earlier battles, for the commander.
        BattleCanvas.energy += 2000;
        fire();
        buy = menu("buyMenu");
        // The commander, entry 6, costs 2000: energy drops from 2200 to 200 and the army is back
        // at 8.
        while (buy.cursor != 6) {
            action(Canvas.DOWN);
        }
        fire();
        assertEquals(1, BattleCanvas.unitCounts[6]);
        assertEquals(200, BattleCanvas.energy);
        key(RIGHT_SOFT);
        shopPage(2);
        fire();
        // The loading screen shows before the battle, with Master.level 0 for the first stage.
        waitFor("the loading screen", () -> canvas().showLoading && canvas().transitioning, 10000);
        assertEquals(0, Master.level);
        waitFor("the battle", () -> BattleCanvas.mode == 1 && !canvas().transitioning, 15000);
        assertEquals(0, Master.stage);
        assertEquals(8, Unit.ownCount);
        // One enemy for each entry of stage 0's object data.
        assertEquals(LevelData.objectData[0].length, Unit.enemyCount);
        // The red side wears the red sheet.
        assertSame(Master.images[0], Unit.friendSprite.image);
        assertSame(Master.images[1], Unit.foeSprite.image);
    }

    @Test
    public void c3_moveWalksAndPicksUpItems() {
        // State 11 comes first in a battle and needs a fire before the free cursor.
        state(11);
        fire();
        idle();
        // The first selected unit is the friend at (0,3).
        Unit u = Unit.selectedUnit;
        assertTrue(u.isFriendly);
        assertEquals(0, u.col);
        assertEquals(3, u.row);
        // Fire opens the unit menu, and fire again on its first entry starts the move cursor,
        // state 6.
        fire();
        state(3);
        assertSame(menu("unitMenu"), menu("activeMenu"));
        fire();
        state(6);
        // Friends are passed, not stopped on; three moves reach three cells away.
        assertTrue(reachable(3, 3));
        // (1,3) holds a friend and (4,3) lies four cells off.
        assertFalse(reachable(1, 3));
        assertFalse(reachable(4, 3));
        // Set-up: an energy block as if dropped in the enemy turn.
        BattleCanvas.energyItem = new MovingPoint();
        BattleCanvas.energyItem.setCell(3, 3);
        // Energy before the pickup, so the gain shown on the panel can be checked.
        int energy = BattleCanvas.energy;
        cursorTo(3, 3);
        fire();
        // State 20 shows the pickup message; the block is gone and the unit stands on (3,3).
        state(20);
        assertNull(BattleCanvas.energyItem);
        assertTrue(BattleCanvas.energy > energy);
        assertEquals("获得能源: " + (BattleCanvas.energy - energy), canvas().panelTexts[2]);
        assertSame(u, Unit.grid[3][3]);
        assertNull(Unit.grid[3][0]);
        // After the message the attack menu opens with entry 0 disabled; entry 1 ends the unit's
        // turn.
        fire();
        state(3);
        assertSame(menu("attackMenu"), menu("activeMenu"));
        assertFalse(menu("attackMenu").enabled[0]);
        choose(1);
        idle();
        assertTrue(u.isDone);

        // The cursor goes on to the next waiting unit, in column 1.
        final Unit v = Unit.selectedUnit;
        assertEquals(1, v.col);
        // Set-up: the unit hurt, a toolbox two cells off.
        v.hp = 10;
        BattleCanvas.toolboxItem = new MovingPoint();
        BattleCanvas.toolboxItem.setCell(2, 2);
        fire();
        // Entry 0 of the unit menu is the move, and (2,2) is within reach.
        choose(0);
        state(6);
        cursorTo(2, 2);
        fire();
        state(20);
        assertEquals("回复生命!", canvas().panelTexts[2]);
        assertNull(BattleCanvas.toolboxItem);
        // The hp climbs back over several ticks, so it is waited for rather than checked once.
        waitFor("the hp restored", () -> v.hp == v.maxHp, 5000);
        fire();
        choose(1);
        idle();
    }

    @Test
    public void c4_attackHitsCountersKillsAndRanksUp() {
        idle();
        Unit u = Unit.selectedUnit;
        Unit e = Unit.enemyUnits[0];
        // Set-up: an enemy beside the unit, and a sure hit.
        besideSelected(e);
        // Only the attacker's hit is forced; the counter can still miss, hence either no loss or
        // 13 to 16 below.
        u.hitChance = 100;
        int enemyHp = e.hp;
        int hp = u.hp;
        int bonus = BattleCanvas.unitExperience[0];
        attack(e);
        idle();
        assertTrue(u.isDone);
        // 2*20 attack less 10 armor, 91 to 109 percent; the adjacent target strikes back at half.
        assertTrue(enemyHp - e.hp >= 27 && enemyHp - e.hp <= 32);
        assertTrue(hp == u.hp || hp - u.hp >= 13 && hp - u.hp <= 16);
        // An attack on a unit of equal level adds 1 to the type's experience bar.
        assertEquals(bonus + 1, BattleCanvas.unitExperience[0]);

        Unit v = Unit.selectedUnit;
        final Unit f = Unit.enemyUnits[1];
        besideSelected(f);
        f.hp = 1;
        v.hitChance = 100;
        // With 99 on the bar, the attack adds 1 and the kill 6 times that: 106, so rank 1 follows
        // with 6 left over.
        BattleCanvas.unitExperience[0] = 99;
        int energy = BattleCanvas.energy;
        int kills = canvas().enemiesKilled;
        attack(f);
        state(20);
        // The panel names the type that ranked up.
        assertEquals(BattleCanvas.unitNames[0] + "升级!", canvas().panelTexts[2]);
        assertNull(Unit.grid[f.row][f.col]);
        assertEquals(LevelData.objectData[0].length - 1, Unit.enemyCount);
        assertEquals(kills + 1, canvas().enemiesKilled);
        // The kill pays between 10 and 19 energy.
        assertTrue(BattleCanvas.energy - energy >= 10 && BattleCanvas.energy - energy <= 19);
        // The kill fills the bar past 100: every unit of the type ranks up, the rest stays.
        assertEquals(1, BattleCanvas.unitRanks[0]);
        assertEquals(6, BattleCanvas.unitExperience[0]);
        for (int i = 0; i < Unit.ownCount; i++) {
            if (Unit.ownUnits[i].type == 0) {
                assertEquals(1, Unit.ownUnits[i].level);
                // Rank 1 gives type 0 a maxHp of 130, as RulesTest also shows.
                assertEquals(130, Unit.ownUnits[i].maxHp);
            }
        }
        fire();
        idle();
    }

    @Test
    public void c5_commanderReticleHitsTheNeighbours() {
        idle();
        // The commander bought in c2 stands at (1,6).
        Unit commander = Unit.grid[6][1];
        assertEquals(6, commander.type);
        Unit e = Unit.enemyUnits[0];
        Unit f = Unit.enemyUnits[1];
        // Set-up: two enemies side by side in range, strong enough to outlive the blast.
        place(e, 3, 6);
        place(f, 4, 6);
        e.hp = 200;
        f.hp = 200;
        cursorTo(1, 6);
        aim(e);
        // areaTargeting marks the commander's reticle, and shakeX changing shows it moving;
        // RulesTest shows the blast's damage scaling with the reticle's accuracy.
        assertTrue(canvas().areaTargeting);
        final int x = canvas().shakeX;
        waitFor("the reticle wobbling", () -> canvas().shakeX != x, 2000);
        fire();
        idle();
        assertTrue(commander.isDone);
        assertFalse(canvas().areaTargeting);
        // Both are hurt: one as the target, the other as its neighbour.
        assertTrue(e.hp < 200);
        assertTrue(f.hp < 200);

        // Set-up: five more enemies with 1 hp, a target and its four neighbours, and the
        // commander's turn back. The blast kills all five, and each leaves the field.
        int[][] cross = {{1, 8}, {1, 7}, {1, 9}, {0, 8}, {2, 8}};
        // Grows the enemy array by five slots for the new units.
        Unit[] more = Arrays.copyOf(Unit.enemyUnits, Unit.enemyCount + 5);
        synchronized (canvas()) {
            for (int i = 0; i < 5; i++) {
                // hp, nextHp and maxHp are set by hand after construction.
                Unit n = new Unit(cross[i][0], cross[i][1], 0, 0, 5, 1);
                n.hp = 1;
                n.nextHp = 1;
                n.maxHp = 100;
                assertNull(Unit.grid[n.row][n.col]);
                Unit.grid[n.row][n.col] = n;
                more[Unit.enemyCount + i] = n;
            }
            Unit.enemyUnits = more;
            Unit.enemyCount += 5;
            // Lets the commander act a second time this turn.
            commander.isDone = false;
        }
        int kills = canvas().enemiesKilled;
        cursorTo(1, 6);
        // Two enemies are left before these five, as the check for 2 after five kills shows, so
        // more[2] is the first new unit, the centre cell (1,8).
        aim(more[2]);
        fire();
        idle();
        assertEquals(2, Unit.enemyCount);
        assertEquals(kills + 5, canvas().enemiesKilled);
        for (int[] cell : cross) {
            assertNull(Unit.grid[cell[1]][cell[0]]);
        }
    }

    @Test
    public void c6_statusRestAndTheNextUnit() {
        idle();
        Unit u = Unit.selectedUnit;
        // KEY_7 opens the status panel in state 1; the second press goes back to the free cursor.
        key(KEY_7);
        state(1);
        waitFor("the status panel", () -> canvas().panelBuffers[1] != null, 5000);
        // The status panel slides at its own step, the hover panel at its own.
        assertEquals(40, canvas().panelStep[1]);
        assertEquals(8, canvas().panelStep[0]);
        key(KEY_7);
        idle();
        u.hp = 50;
        fire();
        // Entry 4 rests: the unit is done and gains a fifth of its maxHp, such as 50 + 130 / 5 =
        // 76 for a 130 maxHp.
        choose(4);
        idle();
        assertTrue(u.isDone);
        assertEquals(50 + u.maxHp / 5, u.hp);

        cursorTo(5, 0);
        // The right soft key moves the cursor onto a friendly unit that has not acted yet, which
        // becomes selected.
        key(RIGHT_SOFT);
        idle();
        Unit v = Unit.grid[BattleCanvas.cursor.row][BattleCanvas.cursor.col];
        assertSame(Unit.selectedUnit, v);
        assertTrue(v.isFriendly && !v.isDone);
    }

    @Test
    public void c7_allRestThenTheEnemyTurn() {
        idle();
        Unit low = Unit.enemyUnits[0];
        final Unit striker = Unit.enemyUnits[1];
        // grid[3][3] holds the unit that c3 moved there.
        Unit target = Unit.grid[3][3];
        // Set-up: one enemy low on hp, one awake three cells from a unit.
        low.hp = 10;
        // (6,3) is three cells along row 3 from the target.
        place(striker, 6, 3);
        int lowCol = low.col;
        int waiting = 0;
        for (int i = 0; i < Unit.ownCount; i++) {
            if (!Unit.ownUnits[i].isDone) {
                Unit.ownUnits[i].hp = 50;
                waiting++;
            }
        }
        // More than one waiting unit shows that the rest reaches all of them, not only the
        // selected one.
        assertTrue(waiting > 1);
        fire();
        // Entry 3 of the unit menu rests every waiting unit and ends the turn.
        choose(3);
        waitFor("the enemy turn", () -> !BattleCanvas.playerTurn, 10000);
        for (int i = 0; i < Unit.ownCount; i++) {
            assertTrue(Unit.ownUnits[i].isDone);
            // Each hp is 50 or more, since resting heals.
            assertTrue(Unit.ownUnits[i].hp >= 50);
        }
        waitFor("the striker's attack", () -> BattleCanvas.screenState == 15 && Unit.selectedUnit == striker, 20000);
        // The striker attacks from a cell beside its target.
        assertEquals(1, Math.abs(striker.col - target.col) + Math.abs(striker.row - target.row));
        // Either the banner or an item message in state 20 can come first.
        waitFor("the turn banner", () -> "第 2 回合".equals(canvas().panelTexts[2]) || BattleCanvas.screenState == 20, 20000);
        if (BattleCanvas.screenState == 20) {
            // An item turned up; it lies on free open ground, and a key goes on to the banner.
            MovingPoint item = BattleCanvas.energyItem != null ? BattleCanvas.energyItem : BattleCanvas.toolboxItem;
            assertNull(Unit.grid[item.row][item.col]);
            assertEquals(1, BattleCanvas.terrainCost[BattleCanvas.mapTiles[item.row][item.col]]);
            fire();
            waitFor("the turn banner", () -> "第 2 回合".equals(canvas().panelTexts[2]), 20000);
        }
        idle();
        // The counter reads 3 once the banner for round 2 has passed.
        assertEquals(3, BattleCanvas.turnNumber);
        // The hurt enemy kept its column and rose from 10 to 30 hp over the enemy turn.
        assertEquals(30, low.hp);
        assertEquals(lowCol, low.col);
        for (int i = 0; i < Unit.ownCount; i++) {
            assertFalse(Unit.ownUnits[i].isDone);
        }
    }

    /**
     * Taken right after c8's save; c9 compares a load from the title menu with it.
     */
    private static String saved;

    @Test
    public void c8_saveThenLoadInTheBattle() {
        idle();
        // Set-up: an energy block lying on the map.
        BattleCanvas.energyItem = new MovingPoint();
        BattleCanvas.energyItem.setCell(12, 0);
        // (5,0) holds no unit, so fire opens the options menu, whose entry 1, loading, is disabled
        // before this save.
        cursorTo(5, 0);
        fire();
        state(3);
        assertSame(menu("optionsMenu"), menu("activeMenu"));
        assertFalse(menu("optionsMenu").enabled[1]);
        choose(0);
        // State 22 shows 保存中... while the save is written.
        state(22);
        assertEquals("保存中...", canvas().panelTexts[2]);
        idle();
        assertTrue(Master.saveValid);
        saved = snapshot();
        // Each value changed after the save, the removed energy block included, must come back on
        // load.
        Unit.ownUnits[0].hp = 1;
        BattleCanvas.energy += 500;
        BattleCanvas.unitExperience[0] = 50;
        BattleCanvas.energyItem = null;
        fire();
        assertTrue(menu("optionsMenu").enabled[1]);
        choose(1);
        waitFor("the battle loaded", () -> BattleCanvas.mode == 1 && !canvas().transitioning && !Master.loadPending, 15000);
        idle();
        assertEquals(saved, snapshot());
        // Master.level reads 1 after the load.
        assertEquals(1, Master.level);
    }

    @Test
    public void c9_battleMenuHelpAndReturnToTheTitle() {
        idle();
        cursorTo(5, 0);
        fire();
        choose(3);
        // Entry 3 of the options menu opens the same help view as the title menu, at page 1.
        assertTrue(BattleCanvas.helpVisible);
        assertTrue(menuScreen().inSubView);
        fire();
        assertEquals(2, (byte) (Byte) get(menuScreen(), "currentPage"));
        key(RIGHT_SOFT);
        assertFalse(BattleCanvas.helpVisible);
        idle();
        fire();
        // Entry 4 asks first: entry 1 of the confirm menu stays in the battle, entry 0 goes back
        // to the title.
        choose(4);
        assertSame(menu("confirmMenu"), menu("activeMenu"));
        choose(1);
        idle();
        fire();
        choose(4);
        choose(0);
        title();
        // Back on the title, Master.level is 0.
        assertEquals(0, Master.level);
        // The save outlives the battle: 读取进度 on the title menu resumes it.
        select(1);
        fire();
        waitFor("the battle loaded", () -> BattleCanvas.mode == 1 && !canvas().transitioning && !Master.loadPending, 15000);
        idle();
        assertEquals(saved, snapshot());
    }

    @Test
    public void d1_winLeadsToTheShopForTheNextStage() {
        idle();
        // A save in the battle leaves the next stage as it was.
        cursorTo(5, 0);
        fire();
        choose(0);
        state(22);
        idle();
        // Moving onto the selected unit's own cell brings the hover back to it after the save.
        cursorTo(Unit.selectedUnit.col, Unit.selectedUnit.row);
        Unit e = lastEnemyBesideSelected();
        attack(e);
        // State 2 ends the battle with no enemies left.
        state(2);
        assertEquals(0, Unit.enemyCount);
        assertNotNull(canvas().panelBuffers[2]);
        fire();
        waitFor("the shop", () -> BattleCanvas.mode == 0 && !canvas().transitioning, 15000);
        // The win moves Master.level on to 1, the next stage.
        assertEquals(1, Master.level);
    }

    @Test
    public void d2_retreatReplaysTheStage() {
        // d1's win leaves stage 1 waiting in the shop, so this battle is stage 1.
        startBattle();
        assertEquals(1, Master.stage);
        idle();
        cursorTo(5, 0);
        fire();
        // Entry 2 of the options menu retreats to the shop, and the level stays 1.
        choose(2);
        waitFor("the shop", () -> BattleCanvas.mode == 0 && !canvas().transitioning, 15000);
        assertEquals(1, Master.level);
    }

    @Test
    public void d3_lossLeadsToGameOverAndTheLogos() {
        startBattle();
        assertEquals(1, Master.stage);
        idle();
        Unit u = Unit.selectedUnit;
        // Removes every own unit but u; when u is in slot 0, slot 1 goes instead.
        while (Unit.ownCount > 1) {
            defeat(Unit.ownUnits[Unit.ownUnits[0] == u ? 1 : 0]);
        }
        // Set-up: a sure miss with 1 hp against an enemy that strikes back for sure.
        Unit e = Unit.enemyUnits[0];
        // Enemy types start at 7, as RulesTest checks for every stage.
        assertEquals(7, e.type);
        besideSelected(e);
        u.hp = 1;
        u.hitChance = 0;
        e.hitChance = 100;
        attack(e);
        state(2);
        assertEquals(0, Unit.ownCount);
        // The loss resets Master.level to 0.
        assertEquals(0, Master.level);
        fire();
        // Stage 4 is the game-over story.
        waitFor("游戏结束", () -> Master.stage == 4 && !canvas().transitioning, 15000);
        assertEquals("游戏结束", canvas().storyCaption);
        // Any key ends a logo before its timer.
        for (int stage = -4; stage <= -2; stage++) {
            final int s = stage;
            waitFor("logo " + s, () -> Master.stage == s && !canvas().transitioning, 15000);
            long shown = System.currentTimeMillis();
            fire();
            waitFor("the next screen", () -> Master.stage == s + 1, 15000);
            // Each logo ends within 2 s of the key, before its timer would.
            assertTrue(System.currentTimeMillis() - shown < 2000);
        }
        title();
        // Every entry of the title menu works again.
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        assertEquals(2, menuScreen().selectedIndex);
        fire();
        assertTrue(menuScreen().inSubView);
        key(RIGHT_SOFT);
        select(0);
    }

    @Test
    public void e1_lastStageWonTellsTheVictoryStory() {
        // Blue side, with one type 7 unit bought and the buy menu closed.
        newGame(1);
        fire();
        fire();
        key(RIGHT_SOFT);
        // Set-up: the campaign at its last stage.
        Master.level = 8;
        startBattle();
        assertEquals(8, Master.stage);
        assertSame(Master.images[1], Unit.friendSprite.image);
        // On stage 8 own units start in columns 6 to 9, rows 16 and 17; the only unit stands at
        // (6,16).
        assertSame(Unit.ownUnits[0], Unit.grid[16][6]);
        idle();
        Unit e = lastEnemyBesideSelected();
        attack(e);
        state(2);
        fire();
        waitFor("the victory story", () -> Master.stage == 3 && BattleCanvas.mode == 2 && !canvas().transitioning, 15000);
        // Stage 3 is the victory story; storyStage 2 is its ending, whose picture scrolls up as
        // scrollY falls.
        assertEquals("胜利", canvas().storyCaption);
        waitFor("the ending", () -> canvas().storyStage == 2, 15000);
        assertNotNull(canvas().scrollImage);
        int y = canvas().scrollY;
        pause(500);
        assertTrue(canvas().scrollY < y);
        assertEquals(3, Master.stage);
        // A key ends the story and leads back to the title menu.
        fire();
        title();
    }

    @Test
    public void z1_quitAsksThenEndsTheMidlet() {
        title();
        // Entry 6 asks before quitting.
        select(6);
        fire();
        assertTrue(menuScreen().inSubView);
        // 否 goes back.
        key(RIGHT_SOFT);
        assertFalse(menuScreen().inSubView);
        // MIDletBridge reports the running MIDlet; after the left soft key confirms, a different
        // value shows the game has ended.
        assertSame(Master.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        fire();
        key(LEFT_SOFT);
        waitFor("the MIDlet ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Master.instance, 5000);
    }
}
