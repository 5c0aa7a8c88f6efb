/*
 * Runs the battle rules against a game started once for the whole class by Phone.newGame, so every
 * test shares its loaded tables and static state. Each test builds bare Units, puts them in
 * game.combatants and game.activeUnit, then calls the rule methods directly, reaching
 * setStatusEffect and tickStatusTimers through reflection. Random rolls are repeated and checked
 * as ranges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules, called on the running game's tables (loaded by a new game). */
public class BattleRulesTest {
    private static BattleScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Phone.newGame();
    }

    @Test
    public void damageHasAFloorOfOneAndElementsScaleIt() throws Exception {
        Unit weak = unit(1);
        weak.attack = 5;
        weak.target = 1;
        Unit wall = unit(-1);
        wall.defense = 100;
        game.combatants = new Unit[] {weak, wall};
        game.activeUnit = weak;
        // Damage includes a random spread, so twenty draws check that every roll stays inside the
        // bounds.
        for (int i = 0; i < 20; i++) {
            // Attack 5 against defence 100 would be zero or less, and the result is raised to 1;
            // the same holds from the wall's side against the weak unit.
            assertEquals(1, game.calcAttackDamage(1));
            game.activeUnit = wall;
            assertEquals(1, game.calcAttackDamage(0));
            game.activeUnit = weak;
            // metal (0) beats wood (1): x1.2; the reverse x0.8; then 5 % either way
            assertBetween(114, 126, game.calcDamage(0, 1, 100));
            assertBetween(76, 84, game.calcDamage(1, 0, 100));
            assertBetween(95, 105, game.calcDamage(0, 0, 100));
        }
    }

    @Test
    public void immunityAndResistanceKeepAilmentsOff() throws Exception {
        Unit immune = unit(-1);
        immune.status[1] = -1;
        Unit hero = unit(1);
        game.combatants = new Unit[] {hero, immune};
        // immune (turns -1) before and after a round's countdown
        setStatusEffect(immune, 1, 3);
        countDown();
        setStatusEffect(immune, 1, 3);
        assertEquals(0, immune.status[0]);
        assertEquals(-1, immune.status[1]);
        // 灵珠 (23) worn wards off seal (3), not poison (4), which then counts down
        hero.equip[3] = 23;
        setStatusEffect(hero, 3, 3);
        // State -2 is the missed mark, so the seal never lands.
        assertEquals(-2, hero.state);
        assertEquals(0, hero.status[0]);
        setStatusEffect(hero, 4, 3);
        countDown();
        assertEquals(4, hero.status[0]);
        // Three turns minus the one countdown leaves 2.
        assertEquals(2, hero.status[1]);
        // 玉佩 (19) wards off poison
        hero.equip[3] = 19;
        hero.state = 0;
        hero.status[0] = 0;
        setStatusEffect(hero, 4, 3);
        assertEquals(-2, hero.state);
        assertEquals(0, hero.status[0]);
    }

    @Test
    public void anHpItemIsRefusedAtFullHp() throws Exception {
        Unit hero = unit(1);
        hero.hp = hero.maxHp = 100;
        assertFalse(game.useItem(25, hero));
        assertEquals(0, hero.pendingDamage);
        hero.hp = 90;
        assertTrue(game.useItem(25, hero));
        // The heal of 50 is stored as negative pending damage even though only 10 hp are missing.
        assertEquals(-50, hero.pendingDamage);
    }

    private static Unit unit(int side) {
        Unit u = new Unit();
        u.side = (byte) side;
        // The slot matches the unit's position in the two-unit combatants arrays, so target 1 is
        // the monster.
        u.slot = (byte) (side == 1 ? 0 : 1);
        return u;
    }

    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, low <= value && value <= high);
    }

    private static void setStatusEffect(Unit target, int type, int turns) throws Exception {
        Method m = BattleScreen.class.getDeclaredMethod("setStatusEffect", Unit.class, int.class, int.class);
        // setAccessible lets the call through whatever the method's declared access.
        m.setAccessible(true);
        m.invoke(game, target, type, turns);
    }

    /** The countdown that starts each round. */
    private static void countDown() throws Exception {
        Method m = BattleScreen.class.getDeclaredMethod("tickStatusTimers");
        m.setAccessible(true);
        m.invoke(game);
    }
}
