/*
 * Holds every unit of a battle in shared static state and runs its life cycle for one level.
 * loadLevel places units on the grid from save bytes, from level tables or from the army counts,
 * then copies them into ownUnits and enemyUnits in grid scan order, applies the stat tables and
 * loads the sprite sheets. During play, computeDamage, levelUp, healSelected, removeDefeated, the
 * turn reset, selection cycling and target search all read and change the same statics: grid, the
 * two arrays and their counts, selectedUnit, targetUnit and deadUnits. draw renders both sides and
 * refreshes the hover panel, and unloadLevel drops the references. loadLevel must run before the
 * other static methods, because they dereference grid and the arrays without checks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends MovingPoint {
    public static SpriteSheet friendSprite = null;
    public static SpriteSheet foeSprite = null;
    public static SpriteSheet starSprite = null;
    /**
     * Indexed [row][col], with at most one unit per cell. Cursor lookups in draw and the
     * save-restore step in loadLevel find units by position through this grid.
     */
    public static Unit[][] grid = null;
    /**
     * Sized to ownCount at load. removeDefeated keeps the live units packed in the first ownCount
     * slots, so loops over 0..ownCount-1 never see a gap.
     */
    public static Unit[] ownUnits = null;
    public static Unit[] enemyUnits = null;
    /**
     * computeDamage reads selectedUnit and targetUnit as the two combatants, and removeDefeated
     * clears either one when that unit dies.
     */
    public static Unit selectedUnit = null;
    public static Unit targetUnit = null;
    public static int ownCount = 0;
    public static int enemyCount = 0;
    public static Unit hoveredUnit = null;
    public static Unit lastHoveredUnit = null;
    /**
     * Position in the current side's array. selectNextUnit advances it, and cycleNext resets it so
     * the next advance lands on slot 0.
     */
    public static int cycleIndex = 0;
    /**
     * Fixed capacity of 10, filled by findTargets. Only the first targetCount entries are
     * meaningful, and sortTargets orders just those.
     */
    public static Unit[] targets = new Unit[10];
    public static int targetCount = 0;
    /**
     * Stack of units whose pending hp reached 0. computeDamage pushes onto it and removeDefeated
     * pops from the end.
     */
    public static Vector deadUnits = null;
    public static int ownTintA = 0xBBFFFFFF;
    public static int ownTintB = 0xBBFF00BB;
    public static int hitFlashColor = 0xFF00BB;
    public static int enemyTintA = 0xBB00FFBB;
    public static int enemyTintB = 0x00FFBB;
    /**
     * Raised by healSelected and cleared by draw, which uses it to force a redraw of the hover
     * panel even when the cursor has not moved.
     */
    public static boolean healPending = false;
    /**
     * Computed once from font metrics when the class initialises. For example, charWidth 8 gives
     * 48 + 30 = 78 pixels.
     */
    public static int statPanelWidth = (BattleCanvas.charWidth * 6) + 6 + 6 + 18;
    /**
     * For example, lineHeight 12 gives 84 + 24 + 12 - 8 = 112 pixels.
     */
    public static int statPanelHeight = ((BattleCanvas.lineHeight * 7) + 24) + 12 - 8;
    public static int neutralTint = 0xBBFFFFFF;
    /**
     * Experience above 100 left over from the last friendly attack that filled a bar. levelUp
     * copies it in as the new bar value.
     */
    public static int overflowExperience = 0;
    public int spriteIndex = 0;
    public int hp = 30;
    public int maxHp = 100;
    /**
     * The hp a unit will have once the pending change lands. computeDamage writes it, and hp
     * catches up only through capture, healSelected, the heal redraw in draw or a stat reapply.
     */
    public int nextHp;
    /**
     * Stat tables pair type i with i + 7 for i from 0 to 5, while 6 and 13 have rows of their own.
     * Values outside 0 to 13 match no row.
     */
    public int type = 0;
    public int level = 0;
    public int searchRange = 0;
    public int attackRange = 1;
    public int moveSpeed = 3;
    /**
     * Holds the team index given to the constructor, so own units carry 255. For enemies,
     * resetTurnFlags compares it with turnNumber.
     */
    public int teamValue = 0;
    public int attack = 0;
    public int defense = 0;
    public int hitChance = 0;
    public int armor = 0;
    public boolean isFriendly = false;
    /**
     * Marks a unit that has acted this turn. selectNextUnit skips such units and draw shows them
     * still with a marker.
     */
    public boolean isDone = false;
    public boolean isRanged = false;
    public boolean facingLeft = true;

    /**
     * Rebuilds all unit state for Master.stage. Units come from save bytes when loadPending is
     * set, and otherwise from LevelData plus the player's army. Stats are applied after the arrays
     * exist, and saved hp and done flags are restored after that because applying stats overwrites
     * hp.
     */
    public static void loadLevel() {
        ownCount = 0;
        enemyCount = 0;
        targets = new Unit[10];
        targetCount = 0;
        // A fresh grid replaces any earlier one, so nothing from the last level stays on the map.
        grid = new Unit[BattleCanvas.mapRows][BattleCanvas.mapColumns];
        for (int r = 0; r < BattleCanvas.mapRows; r++) {
            for (int c = 0; c < BattleCanvas.mapColumns; c++) {
                grid[r][c] = null;
            }
        }
        if (Master.loadPending) {
            // saved units take 8 bytes each: own units from offset 70, enemy units from offset 134
            byte ownSaved = Master.saveData[5];
            byte enemySaved = Master.saveData[6];
            int idx = 70;
            for (int i2 = 0; i2 < ownSaved; i2++) {
                // Own units are rebuilt with search range 0 and team index 255, which marks them
                // friendly. Bytes 4 to 7 are skipped here.
                createUnit(new Unit(Master.saveData[idx + 0], Master.saveData[idx + 1], Master.saveData[idx + 2], Master.saveData[idx + 3], 0, 255));
                idx += 8;
            }
            int idx2 = 134;
            for (int i3 = 0; i3 < enemySaved; i3++) {
                // Enemy entries also carry a search range in byte 6 and a team value in byte 7.
                // Bytes 4 and 5 hold hp and the done flag, and they are read only after the stats
                // are applied.
                createUnit(new Unit(Master.saveData[idx2 + 0], Master.saveData[idx2 + 1], Master.saveData[idx2 + 2], Master.saveData[idx2 + 3], Master.saveData[idx2 + 6], Master.saveData[idx2 + 7]));
                idx2 += 8;
            }
        } else {
            // Each objectData row holds six values in constructor order: column, row, type, rank,
            // search range and team index.
            for (int i4 = 0; i4 < LevelData.objectData[Master.stage].length; i4++) {
                createUnit(new Unit(LevelData.objectData[Master.stage][i4][0], LevelData.objectData[Master.stage][i4][1], LevelData.objectData[Master.stage][i4][2], LevelData.objectData[Master.stage][i4][3], LevelData.objectData[Master.stage][i4][4], LevelData.objectData[Master.stage][i4][5]));
            }
            if (Master.stage == 8) {
                int col = 6;
                int row = 16;
                int seq = 0;
                int rowIdx = 0;
                // Types are placed in order 0 to 13, so units of the same type end up next to each
                // other on the map.
                for (int i5 = 0; i5 < 14; i5++) {
                    for (int j = 0; j < BattleCanvas.unitCounts[i5]; j++) {
                        // The rank comes from unitRanks[type], the per-type level that levelUp
                        // raises. Units are stacked two to a column from column 6, row 16. For
                        // example, five units fill (6,16), (6,17), (7,16), (7,17) and (8,16).
                        createUnit(new Unit(col + rowIdx, row + seq, i5, BattleCanvas.unitRanks[i5], 0, 255));
                        seq++;
                        if (seq == 2) {
                            seq = 0;
                            rowIdx++;
                        }
                    }
                }
            } else {
                int col = 0;
                // Columns of four start at the left edge, centred vertically. For example,
                // mapRows 20 uses rows 8 to 11.
                int row = (BattleCanvas.mapRows / 2) - 2;
                int seq = 0;
                int rowIdx = 0;
                for (int i6 = 0; i6 < 14; i6++) {
                    for (int j2 = 0; j2 < BattleCanvas.unitCounts[i6]; j2++) {
                        createUnit(new Unit(col + rowIdx, row + seq, i6, BattleCanvas.unitRanks[i6], 0, 255));
                        seq++;
                        if (seq == 4) {
                            seq = 0;
                            rowIdx++;
                        }
                    }
                }
            }
        }
        // The arrays are sized by the counts createUnit kept, then filled by a row-major scan.
        // Array order is therefore top to bottom and left to right, whatever order the units were
        // created in.
        ownUnits = new Unit[ownCount];
        enemyUnits = new Unit[enemyCount];
        int ic = 0;
        int ie = 0;
        for (int r2 = 0; r2 < BattleCanvas.mapRows; r2++) {
            for (int c2 = 0; c2 < BattleCanvas.mapColumns; c2++) {
                if (grid[r2][c2] != null) {
                    if (grid[r2][c2].isFriendly) {
                        ownUnits[ic] = grid[r2][c2];
                        ic++;
                    } else {
                        enemyUnits[ie] = grid[r2][c2];
                        ie++;
                    }
                }
            }
        }
        // This has to follow the array fill, because applyUnitsPerLevel iterates ownUnits and
        // enemyUnits. It also resets hp to each level's maximum.
        applyUnitsPerLevel();
        if (Master.loadPending) {
            int idx3 = 70;
            for (int i7 = 0; i7 < ownCount; i7++) {
                // Each saved unit is found again by its stored column and row rather than by array
                // index, so this step depends on grid placement only.
                Unit u = grid[Master.saveData[idx3 + 1]][Master.saveData[idx3 + 0]];
                // toUnsigned lets a stored byte stand for hp up to 255, above the signed byte
                // limit of 127.
                u.hp = Master.toUnsigned(Master.saveData[idx3 + 4]);
                u.nextHp = u.hp;
                u.isDone = Master.saveData[idx3 + 5] == 1;
                idx3 += 8;
            }
            int idx4 = 134;
            for (int i8 = 0; i8 < enemyCount; i8++) {
                Unit u2 = grid[Master.saveData[idx4 + 1]][Master.saveData[idx4 + 0]];
                u2.hp = Master.toUnsigned(Master.saveData[idx4 + 4]);
                u2.nextHp = u2.hp;
                u2.isDone = Master.saveData[idx4 + 5] == 1;
                idx4 += 8;
            }
        } else if (Master.stage == 8) {
            for (int i9 = 0; i9 < enemyCount; i9++) {
                Unit unit = enemyUnits[i9];
                // nextInt() % 10 lies in -9 to 9, so each enemy gets between 21 and 39 extra
                // armor.
                unit.armor += 30 + (Master.random.nextInt() % 10);
            }
        }
        deadUnits = new Vector();
        // The faction decides which colour sheet belongs to the player's side and which to the
        // opponent's.
        if (BattleCanvas.faction == 0) {
            friendSprite = new SpriteSheet("/red.png", 7, 2);
            foeSprite = new SpriteSheet("/blue.png", 7, 2);
        } else {
            friendSprite = new SpriteSheet("/blue.png", 7, 2);
            foeSprite = new SpriteSheet("/red.png", 7, 2);
        }
        // Frame 0 of the star sheet marks a done unit and frame 1 is a rank star, as draw uses
        // them.
        starSprite = new SpriteSheet("/stars.png", 2);
    }

    /**
     * Only registers the unit on the grid and counts it on its side. The side arrays are built
     * later from the grid. A second unit on the same cell replaces the first one in the grid.
     */
    private static void createUnit(Unit u) {
        grid[u.row][u.col] = u;
        if (u.isFriendly) {
            ownCount++;
        } else {
            enemyCount++;
        }
    }

    /**
     * Applies the stat table to every unit on both sides and clears any leftover moving flag, so a
     * new level starts with units at rest.
     */
    private static void applyUnitsPerLevel() {
        for (int i = 0; i < ownCount; i++) {
            applyStatsPerLevel(ownUnits[i]);
            if (ownUnits[i].moving) {
                ownUnits[i].moving = false;
            }
        }
        for (int i2 = 0; i2 < enemyCount; i2++) {
            applyStatsPerLevel(enemyUnits[i2]);
            if (enemyUnits[i2].moving) {
                enemyUnits[i2].moving = false;
            }
        }
    }

    /**
     * Looks up the stats for the unit's type and level and writes them all at once, setting hp
     * equal to maxHp. For example, type 4 at level 2 gets attack 50, hp 160, range 4 and hit
     * chance 70. A level outside 0 to 3 leaves the fields as they were. isRanged is only ever set
     * here, never cleared.
     */
    private static void applyStatsPerLevel(Unit u) {
        switch (u.type) {
            case 0:
            case 7:
                switch (u.level) {
                    case 0: u.attack = 20; u.hp = 100; u.maxHp = 100; u.defense = 16; u.attackRange = 1; u.armor = 10; u.hitChance = 70; u.moveSpeed = 3; break;
                    case 1: u.attack = 24; u.hp = 130; u.maxHp = 130; u.defense = 22; u.attackRange = 1; u.armor = 12; u.hitChance = 80; u.moveSpeed = 3; break;
                    case 2: u.attack = 28; u.hp = 160; u.maxHp = 160; u.defense = 28; u.attackRange = 1; u.armor = 14; u.hitChance = 90; u.moveSpeed = 3; break;
                    case 3: u.attack = 32; u.hp = 200; u.maxHp = 200; u.defense = 34; u.attackRange = 1; u.armor = 16; u.hitChance = 99; u.moveSpeed = 3; break;
                }
                break;
            case 1:
            case 8:
                switch (u.level) {
                    case 0: u.attack = 22; u.hp = 100; u.maxHp = 100; u.defense = 26; u.attackRange = 2; u.armor = 10; u.hitChance = 70; u.moveSpeed = 3; break;
                    case 1: u.attack = 28; u.hp = 130; u.maxHp = 130; u.defense = 34; u.attackRange = 2; u.armor = 12; u.hitChance = 75; u.moveSpeed = 3; break;
                    case 2: u.attack = 35; u.hp = 160; u.maxHp = 160; u.defense = 42; u.attackRange = 2; u.armor = 14; u.hitChance = 80; u.moveSpeed = 3; break;
                    case 3: u.attack = 40; u.hp = 200; u.maxHp = 200; u.defense = 50; u.attackRange = 2; u.armor = 16; u.hitChance = 85; u.moveSpeed = 3; break;
                }
                break;
            case 2:
            case 9:
                u.isRanged = true;
                switch (u.level) {
                    case 0: u.attack = 24; u.hp = 100; u.maxHp = 100; u.defense = 24; u.attackRange = 1; u.armor = 20; u.hitChance = 80; u.moveSpeed = 5; break;
                    case 1: u.attack = 32; u.hp = 130; u.maxHp = 130; u.defense = 32; u.attackRange = 1; u.armor = 30; u.hitChance = 85; u.moveSpeed = 5; break;
                    case 2: u.attack = 40; u.hp = 160; u.maxHp = 160; u.defense = 40; u.attackRange = 1; u.armor = 40; u.hitChance = 90; u.moveSpeed = 5; break;
                    case 3: u.attack = 48; u.hp = 200; u.maxHp = 200; u.defense = 48; u.attackRange = 1; u.armor = 50; u.hitChance = 95; u.moveSpeed = 5; break;
                }
                break;
            case 3:
            case 10:
                u.isRanged = true;
                switch (u.level) {
                    case 0: u.attack = 20; u.hp = 100; u.maxHp = 100; u.defense = 34; u.attackRange = 2; u.armor = 30; u.hitChance = 70; u.moveSpeed = 4; break;
                    case 1: u.attack = 24; u.hp = 130; u.maxHp = 130; u.defense = 42; u.attackRange = 2; u.armor = 40; u.hitChance = 80; u.moveSpeed = 4; break;
                    case 2: u.attack = 28; u.hp = 160; u.maxHp = 160; u.defense = 50; u.attackRange = 2; u.armor = 50; u.hitChance = 90; u.moveSpeed = 4; break;
                    case 3: u.attack = 32; u.hp = 200; u.maxHp = 200; u.defense = 58; u.attackRange = 2; u.armor = 60; u.hitChance = 90; u.moveSpeed = 4; break;
                }
                break;
            case 4:
            case 11:
                u.isRanged = true;
                switch (u.level) {
                    case 0: u.attack = 30; u.hp = 100; u.maxHp = 100; u.defense = 30; u.attackRange = 4; u.armor = 20; u.hitChance = 50; u.moveSpeed = 2; break;
                    case 1: u.attack = 40; u.hp = 130; u.maxHp = 130; u.defense = 40; u.attackRange = 4; u.armor = 30; u.hitChance = 60; u.moveSpeed = 2; break;
                    case 2: u.attack = 50; u.hp = 160; u.maxHp = 160; u.defense = 50; u.attackRange = 4; u.armor = 40; u.hitChance = 70; u.moveSpeed = 2; break;
                    case 3: u.attack = 60; u.hp = 200; u.maxHp = 200; u.defense = 60; u.attackRange = 4; u.armor = 50; u.hitChance = 80; u.moveSpeed = 2; break;
                }
                break;
            case 5:
            case 12:
                u.isRanged = true;
                switch (u.level) {
                    case 0: u.attack = 30; u.hp = 100; u.maxHp = 100; u.defense = 42; u.attackRange = 3; u.armor = 40; u.hitChance = 70; u.moveSpeed = 4; break;
                    case 1: u.attack = 38; u.hp = 130; u.maxHp = 130; u.defense = 50; u.attackRange = 3; u.armor = 50; u.hitChance = 80; u.moveSpeed = 4; break;
                    case 2: u.attack = 46; u.hp = 160; u.maxHp = 160; u.defense = 58; u.attackRange = 3; u.armor = 60; u.hitChance = 90; u.moveSpeed = 4; break;
                    case 3: u.attack = 54; u.hp = 200; u.maxHp = 200; u.defense = 66; u.attackRange = 3; u.armor = 70; u.hitChance = 90; u.moveSpeed = 4; break;
                }
                break;
            case 6:
                switch (u.level) {
                    case 0: u.attack = 40; u.hp = 100; u.maxHp = 100; u.defense = 60; u.attackRange = 3; u.armor = 4; u.hitChance = 50; u.moveSpeed = 2; break;
                    case 1: u.attack = 52; u.hp = 130; u.maxHp = 130; u.defense = 75; u.attackRange = 3; u.armor = 6; u.hitChance = 60; u.moveSpeed = 2; break;
                    case 2: u.attack = 64; u.hp = 160; u.maxHp = 160; u.defense = 90; u.attackRange = 3; u.armor = 8; u.hitChance = 70; u.moveSpeed = 2; break;
                    case 3: u.attack = 76; u.hp = 200; u.maxHp = 200; u.defense = 105; u.attackRange = 3; u.armor = 10; u.hitChance = 80; u.moveSpeed = 2; break;
                }
                break;
            case 13:
                switch (u.level) {
                    case 0: u.attack = 60; u.hp = 100; u.maxHp = 100; u.defense = 40; u.attackRange = 4; u.armor = 2; u.hitChance = 10; u.moveSpeed = 3; break;
                    case 1: u.attack = 75; u.hp = 130; u.maxHp = 130; u.defense = 52; u.attackRange = 4; u.armor = 4; u.hitChance = 20; u.moveSpeed = 3; break;
                    case 2: u.attack = 90; u.hp = 160; u.maxHp = 160; u.defense = 64; u.attackRange = 4; u.armor = 6; u.hitChance = 30; u.moveSpeed = 3; break;
                    case 3: u.attack = 105; u.hp = 200; u.maxHp = 200; u.defense = 76; u.attackRange = 4; u.armor = 8; u.hitChance = 40; u.moveSpeed = 3; break;
                }
                break;
        }
        // Syncing nextHp to the refilled hp leaves no pending damage after a stat apply.
        u.nextHp = u.hp;
    }

    /**
     * Resolves one attack. With fromSource false, selectedUnit attacks targetUnit. With true,
     * targetUnit strikes back at selectedUnit. The damage is written to the defender's nextHp and
     * copied into hp only when capture is set, so a caller can animate first and commit later.
     * Deaths are queued on deadUnits, and friendly experience is awarded along the way.
     */
    public static int computeDamage(boolean fromSource, int accuracy, boolean capture) {
        int rawDamage = 0;
        Unit attacker = fromSource ? targetUnit : selectedUnit;
        Unit defender = fromSource ? selectedUnit : targetUnit;
        // Types 6 and 13 skip the hit roll and always deal damage. A friendly one scales with
        // accuracy percent instead of a random spread.
        if (attacker.type == 6 || attacker.type == 13) {
            // Against a ranged defender the attacker's defense stat replaces its attack as the
            // base, here and in the hit-roll branch.
            int base = defender.isRanged ? attacker.defense : attacker.attack;
            if (attacker.isFriendly) {
                // For example, base 40 at accuracy 75 gives 80 * 75 / 100 = 60, and against armor
                // 10 that is 50.
                rawDamage = ((2 * base) * accuracy) / 100;
                rawDamage -= defender.armor;
            } else {
                // abs(nextInt() % 20) is 0 to 19, so the spread is 80 to 99 percent. For example,
                // base 60 gives 120 * 80 / 100 = 96 at the low end.
                rawDamage = ((2 * base) * (Math.abs(Master.random.nextInt() % 20) + 80)) / 100;
                rawDamage -= defender.armor;
            }
        } else {
            // The roll is 0 to 99, so with hitChance 70 exactly 70 of the 100 values hit. A miss
            // leaves rawDamage at 0.
            int roll = Math.abs(Master.random.nextInt() % 100);
            if (roll < attacker.hitChance) {
                int base2 = defender.isRanged ? (2 * attacker.defense) - defender.armor : (2 * attacker.attack) - defender.armor;
                // The multiplier is 91 to 109 because nextInt() % 10 can be negative. For example,
                // attack 20 against armor 16 gives base 24 and a result from 21 to 26. A negative
                // base is handled by the clamp that follows.
                rawDamage = (base2 * ((Master.random.nextInt() % 10) + 100)) / 100;
            }
        }
        // The clamp keeps the result between 0 and 200, so armor above the base gives 0 rather
        // than healing the defender.
        int finalDamage = Math.max(0, Math.min(200, rawDamage));
        if (fromSource) {
            // The fromSource direction halves the damage (31 becomes 15) and earns no per-attack
            // experience.
            finalDamage /= 2;
        } else if (attacker.level < 3 && attacker.isFriendly) {
            // The experience for an attack is max(0, defender level - attacker level + 1). For
            // example, level 0 against level 2 gives 3, an even match gives 1, and a lower-level
            // defender gives 0. It is added even when the roll missed and the damage is 0.
            BattleCanvas.unitExperience[attacker.type] += 1 * Math.max(0, (defender.level - attacker.level) + 1);
        }
        // Only the pending value changes here, and hp still shows the old number unless capture is
        // set.
        defender.nextHp = defender.hp - finalDamage;
        if (defender.nextHp <= 0) {
            if (attacker.level < 3 && attacker.isFriendly && !fromSource) {
                // A kill is worth six times the per-attack amount. For example, level 0 killing
                // level 2 adds 18 on top of the 3 already given.
                BattleCanvas.unitExperience[attacker.type] += 6 * Math.max(0, (defender.level - attacker.level) + 1);
            }
            defender.nextHp = 0;
            // The defender is queued even when capture is false, so removeDefeated will take it
            // off the map on its next call.
            deadUnits.addElement(defender);
        }
        // The bar is capped at 100, and the excess is kept for levelUp to restore.
        // overflowExperience is one value shared by all types, so each overflow replaces the last
        // one.
        if (attacker.isFriendly && BattleCanvas.unitExperience[attacker.type] >= 100) {
            overflowExperience = BattleCanvas.unitExperience[attacker.type] - 100;
            BattleCanvas.unitExperience[attacker.type] = 100;
        }
        if (capture) {
            defender.hp = defender.nextHp;
        }
        return finalDamage;
    }

    /**
     * A level-up needs a friendly unit whose type level is below 3 and a bar at exactly 100. It
     * raises every own unit of that type and reapplies its stats, which also refills their hp to
     * the new maximum. For example, a bar at 100 with 7 in overflowExperience restarts at 7.
     */
    public static boolean levelUp(Unit u) {
        if (u == null) {
            return false;
        }
        if (!u.isFriendly) {
            return false;
        }
        if (BattleCanvas.unitRanks[u.type] == 3) {
            return false;
        }
        if (BattleCanvas.unitExperience[u.type] != 100) {
            return false;
        }
        // The leftover from the filling attack becomes the start of the next bar, not 0.
        BattleCanvas.unitExperience[u.type] = overflowExperience;
        BattleCanvas.unitRanks[u.type] = BattleCanvas.unitRanks[u.type] + 1;
        // Every own unit of this type is raised, not just u, because the rank belongs to the type.
        for (int i = 0; i < ownCount; i++) {
            if (ownUnits[i].type == u.type) {
                ownUnits[i].level = BattleCanvas.unitRanks[u.type];
                applyStatsPerLevel(ownUnits[i]);
            }
        }
        return true;
    }

    /**
     * Restores a fifth of maxHp, capped at the maximum, and commits it right away. For example,
     * maxHp 130 gives 26, so hp 120 would reach 146 and is held at 130. healPending then makes
     * draw refresh the panel.
     */
    public static void healSelected() {
        selectedUnit.nextHp = selectedUnit.hp + (selectedUnit.maxHp / 5);
        if (selectedUnit.nextHp > selectedUnit.maxHp) {
            selectedUnit.nextHp = selectedUnit.maxHp;
        }
        healPending = true;
        selectedUnit.hp = selectedUnit.nextHp;
    }

    /**
     * Each call pops the most recently queued dead unit, and reward is the energy awarded for an
     * enemy kill. Removal swaps the last entry into the gap, so array order and any cycleIndex
     * position shift. A lost own unit also lowers unitCounts, which shrinks the army placed in
     * later levels.
     */
    public static void removeDefeated(int reward) {
        if (deadUnits.size() == 0) {
            return;
        }
        Unit target = (Unit) deadUnits.lastElement();
        deadUnits.removeElementAt(deadUnits.size() - 1);
        // n is a local copy of the side's count. The loop shortens it together with the real
        // counter so the swapped-in entry is not revisited past the new end.
        Unit[] arr = target.isFriendly ? ownUnits : enemyUnits;
        int n = target.isFriendly ? ownCount : enemyCount;
        if (targetUnit == target) {
            targetUnit = null;
        }
        if (selectedUnit == target) {
            selectedUnit = null;
        }
        // Clearing the cell first frees it at once for cursor lookups and target searches.
        grid[target.row][target.col] = null;
        for (int i2 = 0; i2 < n; i2++) {
            if (target == arr[i2]) {
                // The last live entry moves into the gap and the old last slot is nulled, keeping
                // the array packed.
                arr[i2] = arr[n - 1];
                arr[n - 1] = null;
                n--;
                if (target.isFriendly) {
                    ownCount--;
                    Master.gameScreen.unitsLost++;
                    // The unit is struck from the persistent army count as well, so it is not
                    // rebuilt at the next load.
                    BattleCanvas.unitCounts[target.type]--;
                } else {
                    BattleCanvas.energy += reward;
                    enemyCount--;
                    Master.gameScreen.enemiesKilled++;
                }
            }
        }
    }

    /**
     * Enemies whose team value is below the current turn number get their searchRange set to
     * mapColumns + mapRows; for example, a 20 by 15 map gives 35.
     */
    public static void resetTurnFlags() {
        // Clears every done flag on both sides, whichever side's turn is starting.
        for (int i = 0; i < ownCount; i++) {
            ownUnits[i].isDone = false;
        }
        for (int i2 = 0; i2 < enemyCount; i2++) {
            enemyUnits[i2].isDone = false;
            // mapColumns + mapRows exceeds the largest Manhattan distance on the map, which is
            // mapColumns - 1 + mapRows - 1, so such an enemy's range covers the whole board.
            if (BattleCanvas.turnNumber > enemyUnits[i2].teamValue) {
                enemyUnits[i2].searchRange = BattleCanvas.mapColumns + BattleCanvas.mapRows;
            }
        }
    }

    /**
     * Sets cycleIndex to total - 1 so that the increment in selectNextUnit wraps to slot 0. For
     * example, ownCount 5 gives 4, then 5 % 5 = 0. With total 0 the index becomes -1, but
     * selectNextUnit returns before using it.
     */
    public static void cycleNext() {
        cycleIndex = BattleCanvas.playerTurn ? ownCount : enemyCount;
        cycleIndex--;
        selectNextUnit();
    }

    /**
     * This is a round-robin search that starts just after cycleIndex and skips done units. After
     * total + 1 probes without a match it selects null. In playerTurn the pool is the own units,
     * otherwise the enemies.
     */
    public static void selectNextUnit() {
        int attempts = 0;
        int total = BattleCanvas.playerTurn ? ownCount : enemyCount;
        Unit[] pool = BattleCanvas.playerTurn ? ownUnits : enemyUnits;
        if (total == 0) {
            selectedUnit = null;
            return;
        }
        // The increment and modulo run before the check, so the search starts after the current
        // unit. For example, with total 3 and all units done, attempts reaches 4 and the loop
        // exits.
        while (true) {
            cycleIndex++;
            cycleIndex %= total;
            attempts++;
            if (!pool[cycleIndex].isDone) break;
            if (attempts > total) {
                break;
            }
        }
        if (attempts > total) {
            selectedUnit = null;
            return;
        }
        selectedUnit = pool[cycleIndex];
    }

    /**
     * The search scans the map-clamped square around the selected unit and keeps units within
     * Manhattan distance radius on the side opposite to playerTurn. It stops at 10 because
     * targets holds 10, and it scans column by column.
     */
    public static void findTargets(int radius) {
        // The square is clamped to the map. For example, a unit at column 1 with radius 3 scans
        // columns 0 to 4.
        int minX = Math.max(0, selectedUnit.col - radius);
        int maxX = Math.min(BattleCanvas.mapColumns - 1, selectedUnit.col + radius);
        int minY = Math.max(0, selectedUnit.row - radius);
        int maxY = Math.min(BattleCanvas.mapRows - 1, selectedUnit.row + radius);
        targetCount = 0;
        for (int c = minX; c <= maxX; c++) {
            for (int r = minY; r <= maxY; r++) {
                // On the player's turn this keeps non-friendly units, and on the enemy's turn
                // friendly ones, so the side picked is always the one not moving.
                if (grid[r][c] != null && grid[r][c].isFriendly != BattleCanvas.playerTurn) {
                    // For example, with radius 2 from (5,5), the cell (6,6) at distance 2 is kept
                    // and (7,6) at distance 3 is skipped, even though both lie inside the square.
                    int manhattan = Math.abs(c - selectedUnit.col) + Math.abs(r - selectedUnit.row);
                    if (manhattan <= radius) {
                        targets[targetCount] = grid[r][c];
                        targetCount++;
                        if (targetCount >= 10) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Bubble sort of the first targetCount targets by hp, lowest first. It stops after the first
     * pass with no swap. The strict comparison keeps equal-hp targets in scan order. For example,
     * 50, 30, 40 becomes 30, 40, 50 after one pass, and the second pass ends the sort.
     */
    public static void sortTargets() {
        boolean swapped = false;
        for (int pass = 1; pass < targetCount; pass++) {
            swapped = false;
            for (int j = 0; j < targetCount - pass; j++) {
                if (targets[j + 1].hp < targets[j].hp) {
                    Unit tmp = targets[j + 1];
                    targets[j + 1] = targets[j];
                    targets[j] = tmp;
                    swapped = true;
                }
            }
            if (!swapped) {
                return;
            }
        }
    }

    /**
     * Drops every level reference so that loadLevel can rebuild them. The grid loop reads mapRows
     * and mapColumns, so those must still hold the values the grid was built with. targetCount is
     * left as it is, and loadLevel resets it.
     */
    public static void unloadLevel() {
        deadUnits = null;
        for (int i = 0; i < ownCount; i++) {
            ownUnits[i] = null;
        }
        ownUnits = null;
        for (int i2 = 0; i2 < enemyCount; i2++) {
            enemyUnits[i2] = null;
        }
        enemyUnits = null;
        for (int r = 0; r < BattleCanvas.mapRows; r++) {
            for (int c = 0; c < BattleCanvas.mapColumns; c++) {
                grid[r][c] = null;
            }
            grid[r] = null;
        }
        grid = null;
        friendSprite = null;
        foeSprite = null;
        starSprite = null;
        selectedUnit = null;
        targetUnit = null;
        hoveredUnit = null;
        lastHoveredUnit = null;
        // targets is set to null here and recreated by loadLevel, so findTargets must not run
        // between the two.
        for (int i3 = 0; i3 < 10; i3++) {
            targets[i3] = null;
        }
        targets = null;
    }

    /**
     * Draws own units first, then enemies, so enemies overlap where sprites touch. It then updates
     * the hover panel for the unit under the cursor. Both branches for a moving unit draw the same
     * way.
     */
    public static void draw(Graphics g) {
        for (int i = 0; i < ownCount; i++) {
            // Units that can still act are drawn offset by blinkPhase so they bob, while done
            // units stay still.
            if (!ownUnits[i].isDone) {
                if (ownUnits[i].moving) {
                    friendSprite.drawConditional(g, ownUnits[i].spriteIndex, ownUnits[i].curX, ownUnits[i].curY + Master.blinkPhase, ownUnits[i].facingLeft, true);
                } else {
                    friendSprite.drawConditional(g, ownUnits[i].spriteIndex, ownUnits[i].curX, ownUnits[i].curY + Master.blinkPhase, ownUnits[i].facingLeft, true);
                }
            } else {
                friendSprite.drawConditional(g, ownUnits[i].spriteIndex, ownUnits[i].curX, ownUnits[i].curY, ownUnits[i].facingLeft, true);
            }
            // One rank star per level above 0, stacked 3 pixels apart near the bottom corner on
            // the side the unit faces.
            if (ownUnits[i].level > 0) {
                if (ownUnits[i].facingLeft) {
                    starSprite.drawAt(g, 1, ownUnits[i].curX + friendSprite.frameWidth - starSprite.frameWidth + 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight + 2);
                } else {
                    starSprite.drawAt(g, 1, ownUnits[i].curX - 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight + 2);
                }
                if (ownUnits[i].level > 1) {
                    if (ownUnits[i].facingLeft) {
                        starSprite.drawAt(g, 1, ownUnits[i].curX + friendSprite.frameWidth - starSprite.frameWidth + 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight - 3 + 2);
                    } else {
                        starSprite.drawAt(g, 1, ownUnits[i].curX - 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight - 3 + 2);
                    }
                }
                if (ownUnits[i].level > 2) {
                    if (ownUnits[i].facingLeft) {
                        starSprite.drawAt(g, 1, ownUnits[i].curX + friendSprite.frameWidth - starSprite.frameWidth + 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight - 6 + 2);
                    } else {
                        starSprite.drawAt(g, 1, ownUnits[i].curX - 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight - 6 + 2);
                    }
                }
            }
            // The done marker sits in the bottom corner opposite the rank stars.
            if (ownUnits[i].isDone) {
                if (ownUnits[i].facingLeft) {
                    starSprite.drawAt(g, 0, ownUnits[i].curX + 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight);
                } else {
                    starSprite.drawAt(g, 0, ownUnits[i].curX + friendSprite.frameWidth - starSprite.frameWidth - 1, ownUnits[i].curY + friendSprite.frameHeight - 1 - starSprite.frameHeight);
                }
            }
        }
        for (int i2 = 0; i2 < enemyCount; i2++) {
            if (!enemyUnits[i2].isDone) {
                if (enemyUnits[i2].moving) {
                    foeSprite.drawConditional(g, enemyUnits[i2].spriteIndex, enemyUnits[i2].curX, enemyUnits[i2].curY + Master.blinkPhase, enemyUnits[i2].facingLeft, true);
                } else {
                    foeSprite.drawConditional(g, enemyUnits[i2].spriteIndex, enemyUnits[i2].curX, enemyUnits[i2].curY + Master.blinkPhase, enemyUnits[i2].facingLeft, true);
                }
            } else {
                foeSprite.drawConditional(g, enemyUnits[i2].spriteIndex, enemyUnits[i2].curX, enemyUnits[i2].curY, enemyUnits[i2].facingLeft, true);
            }
            if (enemyUnits[i2].level > 0) {
                if (enemyUnits[i2].facingLeft) {
                    starSprite.drawAt(g, 1, enemyUnits[i2].curX + foeSprite.frameWidth - starSprite.frameWidth + 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight + 2);
                } else {
                    starSprite.drawAt(g, 1, enemyUnits[i2].curX - 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight + 2);
                }
                if (enemyUnits[i2].level > 1) {
                    if (enemyUnits[i2].facingLeft) {
                        starSprite.drawAt(g, 1, enemyUnits[i2].curX + foeSprite.frameWidth - starSprite.frameWidth + 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight - 3 + 2);
                    } else {
                        starSprite.drawAt(g, 1, enemyUnits[i2].curX - 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight - 3 + 2);
                    }
                }
                if (enemyUnits[i2].level > 2) {
                    if (enemyUnits[i2].facingLeft) {
                        starSprite.drawAt(g, 1, enemyUnits[i2].curX + foeSprite.frameWidth - starSprite.frameWidth + 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight - 6 + 2);
                    } else {
                        starSprite.drawAt(g, 1, enemyUnits[i2].curX - 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight - 6 + 2);
                    }
                }
            }
            if (enemyUnits[i2].isDone) {
                if (enemyUnits[i2].facingLeft) {
                    starSprite.drawAt(g, 0, enemyUnits[i2].curX + 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight);
                } else {
                    starSprite.drawAt(g, 0, enemyUnits[i2].curX + foeSprite.frameWidth - starSprite.frameWidth - 1, enemyUnits[i2].curY + foeSprite.frameHeight - 1 - starSprite.frameHeight);
                }
            }
        }
        // The cursor indexes the grid by row then column, so an empty cell gives null and the
        // panel is hidden.
        hoveredUnit = grid[BattleCanvas.cursor.row][BattleCanvas.cursor.col];
        // The panel is rebuilt only when the hovered unit changes or a heal is waiting, which
        // avoids redrawing its buffer every frame.
        if ((lastHoveredUnit != hoveredUnit) || healPending) {
            if (hoveredUnit != null) {
                if (healPending) {
                    // A pending heal copies nextHp into the hovered unit's hp before the bar is
                    // drawn.
                    hoveredUnit.hp = hoveredUnit.nextHp;
                }
                // A unit within 2 rows of the camera's top would sit under a top panel, so the
                // panel moves to the bottom. For example, screenHeight 320 and panelHeight 60 give
                // y = 257.
                if (hoveredUnit.row - BattleCanvas.camera.row < 2) {
                    Master.gameScreen.panelY[0] = (BattleCanvas.screenHeight - 3) - Master.gameScreen.panelHeight[0];
                    Master.gameScreen.panelSlideMode[0] = 3;
                } else {
                    Master.gameScreen.panelY[0] = 3;
                    Master.gameScreen.panelSlideMode[0] = 1;
                }
                hoveredUnit.drawHpBar(0);
            } else {
                Master.gameScreen.hidePanel(0);
            }
            if (healPending) {
                healPending = false;
            }
            lastHoveredUnit = hoveredUnit;
        }
    }

    /**
     * Team index 255 means friendly, and any other value means enemy. For a level built from the
     * tables with faction 0, enemy types move up by 7; saved units are taken as stored.
     */
    public Unit(int col, int row, int type, int rank, int searchRange, int teamIndex) {
        // Faction and team decide both the stored type and the sprite frame. For example, with
        // faction 0 an enemy table type 2 becomes type 9 and draws frame 2.
        snapTo(col, row);
        if (teamIndex == 255) {
            this.isFriendly = true;
        }
        if (this.isFriendly) {
            this.facingLeft = false;
        } else {
            this.facingLeft = true;
        }
        this.type = type;
        this.level = rank;
        this.searchRange = searchRange;
        this.teamValue = teamIndex;
        // Saved units skip this shift because their stored type already holds the shifted value.
        if (!Master.loadPending && BattleCanvas.faction == 0 && !this.isFriendly) {
            this.type += 7;
        }
        // spriteIndex takes off the 7 that type carries for the opponent's side under faction 0,
        // or for the player's side otherwise, so both sheets use frames 0 to 6.
        this.spriteIndex = this.type;
        if (BattleCanvas.faction == 0) {
            if (!this.isFriendly) {
                this.spriteIndex -= 7;
            }
        } else if (this.isFriendly) {
            this.spriteIndex -= 7;
        }
    }

    /**
     * Each frame this delegates to the inherited step.
     */
    public void update() {
        step();
    }

    /**
     * Renders the name, an hp bar and, for friendly units, an experience bar into a new buffer for
     * panel idx. The panel is hidden while drawing and shown again after the swap, so a half-drawn
     * buffer is never displayed.
     */
    public void drawHpBar(int idx) {
        Master.gameScreen.panelVisible[idx] = false;
        Master.gameScreen.panelBuffers[idx] = new ImageBuffer(1, Master.gameScreen.panelWidth[idx] + 5, Master.gameScreen.panelHeight[idx]);
        Graphics g = Master.gameScreen.panelBuffers[idx].backImages[0].getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(1, 1, (Master.gameScreen.panelWidth[idx] + 5) - 2, Master.gameScreen.panelHeight[idx] - 2);
        g.translate(3, 3);
        BattleCanvas.drawLightText(g, BattleCanvas.unitNames[this.type]);
        int barW = (Master.gameScreen.panelWidth[0] + 5) - 6;
        int barH = 3;
        g.translate(0, 2 + BattleCanvas.lineHeight);
        g.setColor(255, 0, 0);
        g.fillRect(0, 0, barW, barH);
        g.setColor(255, 255, 0);
        // The yellow fill is hp scaled to the bar. For example, hp 65 of 130 on an 80-pixel bar
        // fills 40 pixels.
        g.fillRect(0, 0, (this.hp * barW) / this.maxHp, barH);
        g.translate(0, 2 + barH);
        // The dark red strip is the empty background of the experience bar.
        g.setColor(Master.gameScreen.darkRed);
        g.fillRect(0, 0, barW, barH);
        if (this.isFriendly) {
            g.setColor(0, 255, 0);
            // Only friendly units show the green type experience, 0 to 100 scaled to the bar width.
            g.fillRect(0, 0, (BattleCanvas.unitExperience[this.type] * barW) / 100, barH);
        }
        // Optional extra text for this panel is drawn after the bars, shifted by the panel's
        // padding.
        if (Master.gameScreen.panelTexts[idx] != null) {
            g.translate(Master.gameScreen.panelPadding[idx], Master.gameScreen.panelPadding[idx]);
            BattleCanvas.drawLightText(g, Master.gameScreen.panelTexts[idx]);
        }
        Master.gameScreen.panelSpeed[idx] = Master.gameScreen.panelStep[idx];
        Master.gameScreen.panelVisible[idx] = true;
        Master.gameScreen.panelBuffers[idx].swapBuffers();
    }

    /**
     * Renders a seven-line stat sheet for this unit into a new buffer for panel idx, 8 pixels
     * taller than the panel height. Each line advances by lineHeight + 3. It uses the same hide,
     * draw, show and swap order as drawHpBar.
     */
    public void drawInfoPanel(int idx) {
        Master.gameScreen.panelVisible[idx] = false;
        Master.gameScreen.panelBuffers[idx] = new ImageBuffer(1, Master.gameScreen.panelWidth[idx], Master.gameScreen.panelHeight[idx] + 8);
        Graphics g = Master.gameScreen.panelBuffers[idx].backImages[0].getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(1, 1, Master.gameScreen.panelWidth[idx] - 2, (Master.gameScreen.panelHeight[idx] - 2) + 8);
        g.translate(3 * 4, 3 * 3);
        BattleCanvas.drawLightText(g, BattleCanvas.unitNames[this.type]);
        g.translate(0, BattleCanvas.lineHeight + 3 + 3);
        // rankNames is indexed by level, so it must have an entry for every level from 0 to 3.
        BattleCanvas.drawLightText(g, new StringBuffer().append("\u7ea7\u522b: ").append(BattleCanvas.rankNames[this.level]).toString());
        g.translate(0, BattleCanvas.lineHeight + 3);
        BattleCanvas.drawLightText(g, new StringBuffer().append("\u751f\u547d: ").append(this.hp).append("/").append(this.maxHp).toString());
        g.translate(0, BattleCanvas.lineHeight + 3);
        BattleCanvas.drawLightText(g, new StringBuffer().append("\u673a\u52a8\u529b: ").append(this.moveSpeed).toString());
        g.translate(0, BattleCanvas.lineHeight + 3);
        BattleCanvas.drawLightText(g, new StringBuffer().append("\u653b\u51fb\u8ddd\u79bb: ").append(this.attackRange).toString());
        g.translate(0, BattleCanvas.lineHeight + 3);
        BattleCanvas.drawLightText(g, new StringBuffer().append("\u653b\u51fb\u529b: ").append(this.attack).toString());
        g.translate(0, BattleCanvas.lineHeight + 3);
        // Hit chance is shown out of 100, matching the 0 to 99 roll in computeDamage.
        BattleCanvas.drawLightText(g, new StringBuffer().append("\u547d\u4e2d\u7387: ").append(this.hitChance).append("/100").toString());
        g.translate(0, BattleCanvas.lineHeight + 3);
        if (Master.gameScreen.panelTexts[idx] != null) {
            g.translate(Master.gameScreen.panelPadding[idx], Master.gameScreen.panelPadding[idx]);
            BattleCanvas.drawLightText(g, Master.gameScreen.panelTexts[idx]);
        }
        Master.gameScreen.panelSpeed[idx] = Master.gameScreen.panelStep[idx];
        Master.gameScreen.panelVisible[idx] = true;
        Master.gameScreen.panelBuffers[idx].swapBuffers();
    }
}
