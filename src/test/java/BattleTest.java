import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles played with the phone's keys: the scripted battle with the elder (map 22, no escape),
 * random battles on map 0 (escape allowed) and the tiger that beats the party.
 */
public class BattleTest {
    private static BattleScreen game;

    // ---------------------------------------------------------------- battles played through

    @Test
    public void theWipeLoadsTheBattleThenTheMenuOpens() throws Exception {
        talkToTheElder();
        // the stripes run until they cover the screen (frame 23), the loader meanwhile
        int wipeFrames = 0;
        long end = System.currentTimeMillis() + 20000;
        while (game.mode == -30) {
            assertTrue("the wipe never ends", System.currentTimeMillis() < end);
            wipeFrames = Math.max(wipeFrames, game.frameCount);
            Thread.sleep(10);
        }
        assertTrue("wipe frames " + wipeFrames, wipeFrames >= 22);
        menu();
        assertEquals(1, game.battleLoadStep);
        assertEquals(2, game.combatants.length);
        assertSame(game.party[1], game.combatants[0]);
        assertSame(game.party[1], game.selected);
        assertEquals("野狗", game.monsters[0].name);
        assertNotNull(game.monsters[0].frames[1]);
        assertNotNull(game.party[1].frames[4]);
        assertNotNull(game.backgroundImages[0]);
        assertNotNull(game.bigHeadImages[1][0]);
    }

    @Test
    public void commandsChooseForEachHeroAndBackReturns() throws Exception {
        randomBattle();
        Unit first = game.heroes[0];
        command(0, 0);
        assertEquals(-83, game.mode);
        assertEquals(game.monsters[0].slot, first.target);
        Phone.press(-7);
        assertEquals(-70, game.mode);
        assertSame(first, game.selected);
        command(0, 0);
        Phone.press(-6);
        assertSame(game.heroes[1], game.selected);
        menu();
        Phone.press(-7);
        assertSame(first, game.selected);
        assertEquals(26, first.action);
        // flee ends a random battle
        command(2, 1);
        Phone.waitMode(-10);
        assertEquals(0, game.scene.mapId);
        assertEquals(0, game.coins);
    }

    @Test
    public void theRoundRunsInSpeedOrderAndDefenceWearsOff() throws Exception {
        elderBattle();
        Unit hero = game.party[1];
        // defend: the hero sits the round out, the dog attacks
        command(1, 0);
        assertEquals("[1]", actors());
        assertEquals(hero.defense / 2, hero.defenseBuff[0]);
        assertEquals(1, hero.defenseBuff[1]);
        // the hero (speed 10) strikes before the dog (6); the defence is gone with the new round
        command(0, 0);
        Phone.press(-6);
        assertEquals("[0, 1]", actors());
        assertEquals(0, hero.defenseBuff[0]);
        assertEquals(0, hero.defenseBuff[1]);
    }

    @Test
    public void victoryPaysAndReturnsToTheMapWhereItBegan() throws Exception {
        elderBattle();
        Unit hero = game.party[1];
        win();
        assertEquals("获得 金钱 2", game.menuLabels[0]);
        assertEquals(hero.name + "学会 破空斩", game.menuLabels[1]);
        short hp = hero.hp;
        Phone.press(53);
        Phone.waitFor("the elder's thanks", new Phone.Check() {
            public boolean ok() {
                return game.mode == -10 && game.scene.mode == 1;
            }
        });
        assertEquals(22, game.scene.mapId);
        assertEquals(2, game.coins);
        assertEquals(hp, hero.hp);
        assertEquals(1, hero.level);
        assertEquals(10, hero.expPool);
        assertEquals(50, hero.skills[1]);
    }

    @Test
    public void defeatOffersTheReviveThenTheTitle() throws Exception {
        wilds();
        Phone.stand(11, 9, 4);
        // the tiger roars, then 挑战 (challenge)
        pressUntil(53, new Phone.Check() {
            public boolean ok() {
                return game.confirmChoice == 0;
            }
        });
        Phone.press(53);
        menu();
        game.party[0].hp = 1;
        game.party[1].hp = 1;
        fight(new Phone.Check() {
            public boolean ok() {
                return game.screenState == BattleScreen.SHOP_STATE;
            }
        });
        assertEquals(1, game.itemIndex);
        Phone.press(-6);
        Phone.waitFor("the answer", new Phone.Check() {
            public boolean ok() {
                return game.buyState == 2;
            }
        });
        Phone.press(-7);
        assertEquals(51, game.mode);
        Phone.waitFor("the last words", new Phone.Check() {
            public boolean ok() {
                return game.frameCount > 20;
            }
        });
        Phone.press(53);
        Phone.title();
    }

    // ---------------------------------------------------------------- rules and branches

    @Test
    public void greyedCommandsAreRefusedAndTheElderBattleHasNoEscape() throws Exception {
        elderBattle();
        // 招 is closed until the story allows it
        command(1, 1);
        assertEquals(-70, game.mode);
        command(2, 1);
        assertEquals("无法逃跑", game.noticeMessage);
        assertEquals(-70, game.mode);
    }

    @Test
    public void magicNeedsEnoughMp() throws Exception {
        elderBattle();
        Unit hero = game.party[1];
        command(2, 0);
        assertEquals(-80, game.mode);
        byte tab = hero.skillTab;
        Phone.press(-4);
        assertTrue(tab != hero.skillTab);
        assertTrue(hero.skillLists[hero.skillTab].length > 0);
        hero.mp = 0;
        Phone.press(-6);
        assertEquals("心法不够", game.noticeMessage);
        assertEquals(-80, game.mode);
        hero.mp = hero.maxMp;
        noMessage();
        Phone.press(-6);
        assertEquals(-83, game.mode);
        assertEquals(hero.currentSkill(), hero.action);
    }

    @Test
    public void anItemIsTakenAndGivenBackWhenTheChoiceIsUndone() throws Exception {
        randomBattle();
        Unit first = game.heroes[0];
        command(0, 1);
        assertEquals(-25, game.mode);
        Phone.press(-6);
        assertEquals(1, game.getCount(25));
        assertEquals(25, first.pendingItem);
        assertEquals(-83, game.mode);
        assertEquals(first.slot, first.target);
        Phone.press(-2);
        assertEquals(game.heroes[1].slot, first.target);
        Phone.press(-7);
        assertEquals(2, game.getCount(25));
        assertEquals(-1, first.pendingItem);
        assertEquals(-70, game.mode);
    }

    @Test
    public void theSpecialIsTheScholarsAndStrikesEveryMonster() throws Exception {
        randomBattle();
        Unit scholar = game.party[1];
        command(1, 1);
        assertSame(game.party[0], game.selected);
        command(1, 0);
        menu();
        assertSame(scholar, game.selected);
        command(1, 1);
        // it strikes every monster for three times the maximum mp and empties it
        Phone.waitFor("the special", new Phone.Check() {
            public boolean ok() {
                return scholar.mp == 0;
            }
        });
        for (int i = 0; i < game.monsters.length; i++) {
            assertEquals(scholar.maxMp * 3, game.monsters[i].pendingDamage);
        }
    }

    @Test
    public void scriptedMonstersTauntCopyTheHeroAndLeave() throws Exception {
        wilds();
        // the thief taunts in round 1 and copies the first hero's skill, one it does not know
        encounter(1);
        assertEquals("贼人：都会什么功夫？使出来瞧瞧！", game.speechMessage);
        command(2, 0);
        Phone.press(-4);
        assertEquals(13, game.selected.currentSkill());
        Phone.press(-6);
        Phone.press(-6);
        menu();
        command(1, 0);
        String order = actors();
        assertTrue(order, order.startsWith("[0, 2"));
        for (int i = 0; i < game.monsters.length; i++) {
            assertEquals(13, game.monsters[i].action);
        }
        // the crow spirit leaves when a round starts with it below half hp
        command(2, 1);
        onMap(0);
        encounter(5);
        game.monsters[0].hp = (short) (game.monsters[0].maxHp / 2 - 1);
        command(1, 0);
        menu();
        command(1, 0);
        onMap(0);
        assertEquals("姥姥：等我补足精气之后定与你们算账！", game.speechMessage);
        assertEquals(0, game.coins);
    }

    @Test
    public void turnOrderFollowsSpeedAndItemsGoFirst() throws Exception {
        elderBattle();
        Unit hero = game.party[1];
        hero.speed = 5;
        command(0, 0);
        Phone.press(-6);
        assertEquals("[1, 0]", order());
        // a tie keeps the hero first
        hero.speed = 6;
        command(0, 0);
        Phone.press(-6);
        assertEquals("[0, 1]", order());
        // an item adds 40
        hero.speed = 5;
        game.addItemCount(25, 1);
        hero.hp--;
        command(0, 1);
        Phone.press(-6);
        Phone.press(-6);
        assertEquals("[0, 1]", order());
    }

    @Test
    public void levelUpsPayTheirCostGainStatsAndStopAtTheCap() throws Exception {
        elderBattle();
        Unit hero = game.party[1];
        hero.level = 18;
        hero.expPool = 9000;
        int attack = hero.attack;
        int defense = hero.defense;
        int maxHp = hero.maxHp;
        int maxMp = hero.maxMp;
        int speed = hero.speed;
        win();
        // levels 19 and 20 cost 2800 and 2950; the 3260 left would pay for 21, but 20 is the cap
        assertEquals(20, hero.level);
        assertEquals(9010 - 2800 - 2950, hero.expPool);
        assertEquals(attack + 1 + 2, hero.attack);
        assertEquals(defense + 4, hero.defense);
        assertEquals(maxHp + 60, hero.maxHp);
        assertEquals(maxMp + 20, hero.maxMp);
        assertEquals(speed + 2, hero.speed);
        assertEquals(hero.name + "升为19级", game.menuLabels[1]);
        assertEquals(hero.name + "升为20级", game.menuLabels[2]);
        assertEquals("等级已达到上限", game.menuLabels[4]);
        // six lines: the second page comes by itself after 60 frames and waits as long
        Phone.waitFor("the second page", new Phone.Check() {
            public boolean ok() {
                return game.listRow == 5;
            }
        });
        Thread.sleep(1500);
        assertEquals(-15, game.mode);
    }

    // ---------------------------------------------------------------- helpers

    /** A new game, its intro over, on map 22 at (2, 3). */
    private static void mapStart() throws Exception {
        game = Phone.newGame();
    }

    /** Talks to the elder until his battle (one wild dog against the hero alone) starts. */
    private static void talkToTheElder() throws Exception {
        mapStart();
        Phone.stand(6, 3, 1);
        pressUntil(53, new Phone.Check() {
            public boolean ok() {
                return game.mode == -30;
            }
        });
    }

    /** The elder's battle, at its command menu. */
    private static void elderBattle() throws Exception {
        talkToTheElder();
        menu();
    }

    /** A new game taken to map 0 with both heroes, the special action allowed and two herbs. */
    private static void wilds() throws Exception {
        mapStart();
        game.party[0].inParty = true;
        game.collectPlayerUnits();
        game.specialAllowed = 1;
        game.addItemCount(25, 2);
        Phone.stand(4, 6, 2);
        Phone.press(-2);
        onMap(0);
    }

    /** The next step down meets monsters: map 0's own kinds, or the given kind when it is >= 0. */
    private static void encounter(int monster) throws Exception {
        if (monster >= 0) {
            game.encounterTable[0] = new byte[] {(byte) monster};
        }
        game.scene.gaugeValue = game.scene.gaugeMax;
        Phone.press(-2);
        menu();
    }

    /** A random battle on map 0 with both heroes. */
    private static void randomBattle() throws Exception {
        wilds();
        encounter(-1);
    }

    /** Waits for the map mapId with the player standing and no message up. */
    private static void onMap(final int mapId) throws Exception {
        Phone.waitFor("map " + mapId, new Phone.Check() {
            public boolean ok() {
                GameScene map = game.scene;
                return game.mode == -10 && map.mapId == mapId && map.mode == 0
                        && map.moveStep >= map.moveDuration && messageTimer() == 0;
            }
        });
    }

    /** Waits until the command menu takes keys (the wipe sets battleLoadStep 1 just before frame 0). */
    private static void menu() throws Exception {
        Phone.waitFor("the command menu", new Phone.Check() {
            public boolean ok() {
                return game.screenState == 30 && game.mode == -70 && game.battleLoadStep == 1 && game.frameCount > 18
                        && messageTimer() == 0;
            }
        });
    }

    /** Moves the menu cursor to (col, row) (攻 防 心 / 物 招 逃) and presses confirm. */
    private static void command(int col, int row) throws Exception {
        while (game.battleCursor.column != col) {
            Phone.press(game.battleCursor.column < col ? -4 : -3);
        }
        while (game.battleCursor.index != row) {
            Phone.press(game.battleCursor.index < row ? -2 : -1);
        }
        Phone.press(-6);
    }

    /** Attacks with every hero until check holds. */
    private static void fight(Phone.Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            assertTrue("the fight goes on too long", System.currentTimeMillis() < end);
            if (game.mode == -70 && game.frameCount > 18 && messageTimer() == 0) {
                command(0, 0);
                Phone.press(-6);
            }
            Thread.sleep(20);
        }
    }

    /** Wins the battle in hand: the monsters are left 1 hp. Waits for the result's lines. */
    private static void win() throws Exception {
        for (int i = 0; i < game.monsters.length; i++) {
            game.monsters[i].hp = 1;
        }
        fight(new Phone.Check() {
            public boolean ok() {
                return game.mode == -15 && game.frameCount > 3;
            }
        });
    }

    /** Follows the round started by the last choice: the slots of the units that acted, in turn. */
    private static String actors() throws Exception {
        java.util.List<Byte> slots = new java.util.ArrayList<Byte>();
        long end = System.currentTimeMillis() + 30000;
        while (game.mode != -70 || slots.isEmpty()) {
            assertTrue("the round goes on too long", System.currentTimeMillis() < end);
            Unit actor = game.activeUnit;
            if (game.mode == 7 && actor != null
                    && (slots.isEmpty() || slots.get(slots.size() - 1) != actor.slot)) {
                slots.add(actor.slot);
            }
            Thread.sleep(5);
        }
        menu();
        return slots.toString();
    }

    /** The turn order of the round started by the last choice (slots), once the round is over. */
    private static String order() throws Exception {
        byte[] order = ((byte[]) Phone.get("turnOrder")).clone();
        actors();
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < order.length; i++) {
            s.append(i == 0 ? "" : ", ").append(order[i]);
        }
        return s.append("]").toString();
    }

    private static void noMessage() throws Exception {
        Phone.waitFor("no message", new Phone.Check() {
            public boolean ok() {
                return messageTimer() == 0;
            }
        });
    }

    private static void pressUntil(int key, Phone.Check check) throws Exception {
        for (int i = 0; i < 30 && !check.ok(); i++) {
            Phone.press(key);
        }
        Phone.waitFor("the result of key " + key, check);
    }

    private static int messageTimer() {
        return ((Byte) Phone.get("messageTimer")).intValue();
    }
}
