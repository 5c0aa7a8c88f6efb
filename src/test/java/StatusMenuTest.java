/*
 * Drives the status menu by key presses alone and checks BattleScreen fields after each press.
 * Every test starts from openStatus on a new game and ends with the back key (-7) returning to
 * mode 98. The tests equip weapons and a slot-3 item, use a bag item on a chosen hero, browse
 * skills and page through the monster book. Direction codes are -1 up, -2 down, -3 left and -4
 * right, and -6 picks the entry under the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The status menu (back key on the map, mode 98): hero page, equipment, bag, magic, monster book. */
public class StatusMenuTest {
    /**
     * Shared by all tests, but openStatus replaces it with a new game each time, so no state
     * carries over between tests.
     */
    private static BattleScreen game;

    /**
     * A new game once the intro has run, with 小倩 in the party as after the elder's story
     * (heroes: 小倩 = party[0], then 宁采臣 = party[1]), and the status menu open on 小倩.
     */
    private static void openStatus() throws Exception {
        game = Phone.newGame();
        // party[0] is flagged first and collectPlayerUnits runs after it, both before the back key
        // opens the menu that the asserts expect to show party[0].
        game.party[0].inParty = true;
        game.collectPlayerUnits();
        // The back key on the map opens the status menu (mode 98) with party[0] selected.
        Phone.pressAfterMessage(-7);
        assertEquals(98, game.mode);
        assertSame(game.party[0], game.selected);
    }

    @Test
    public void heroPageAndEquipment() throws Exception {
        openStatus();
        // Row 0 of itemCounts feeds the equipment lists: one 铁剑 (item 1) and one 钢剑 (item 2).
        game.itemCounts[0][1] = 1;
        game.itemCounts[0][2] = 1;
        // Right moves the selection from party[0] to party[1].
        Phone.pressAfterMessage(-4);
        assertSame(game.party[1], game.selected);
        // After these two presses left, party[1] must still be selected, because the equipment
        // steps below act on the selected hero.
        Phone.pressAfterMessage(-3);
        Phone.pressAfterMessage(-3);
        assertSame(game.party[1], game.selected);
        // 装备, the weapon slot, the owned weapons: 铁剑 and 钢剑
        Phone.pressAfterMessage(-6);
        assertEquals(19, game.mode);
        Phone.pressAfterMessage(-6);
        assertEquals(20, game.mode);
        // Each of the two weapons seeded above is listed once.
        assertEquals(2, game.listItems.length);
        // Picking the first entry, 铁剑, equips it and returns to the slot list (mode 19).
        Phone.pressAfterMessage(-6);
        assertEquals(19, game.mode);
        assertEquals(1, game.selected.equip[0]);
        // Worked value: 12 − 3 + 6 = 15, the 12 − 3 part with 铁剑's 6 added on.
        assertEquals(12 - 3 + 6, game.selected.attack);
        // The worn weapon leaves the bag, so the count drops from 1 to 0.
        assertEquals(0, game.itemCounts[0][1]);
        // 钢剑 replaces it and 铁剑 goes back to the bag
        Phone.pressAfterMessage(-6);
        // Only 钢剑 is listed now, because the worn 铁剑 no longer counts as owned.
        assertEquals(1, game.listItems.length);
        Phone.pressAfterMessage(-6);
        assertEquals(2, game.selected.equip[0]);
        // Same 12 − 3 base: 铁剑's 6 comes off and 钢剑's 10 goes on, giving 19.
        assertEquals(12 - 3 + 10, game.selected.attack);
        // The swap puts 铁剑 back in the bag (0 → 1) and takes 钢剑 out (1 → 0).
        assertEquals(1, game.itemCounts[0][1]);
        assertEquals(0, game.itemCounts[0][2]);
        Phone.pressAfterMessage(-7);
        assertEquals(98, game.mode);
    }

    @Test
    public void jadePendantOnlyForTheHeroWithRole1() throws Exception {
        openStatus();
        game.itemCounts[0][19] = 1;
        Phone.pressAfterMessage(-6);
        // Three presses down move the cursor from slot 0 to slot 3 before the list opens.
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-6);
        // The refusal leaves everything unchanged: slot 3 stays -1 (empty) and the pendant stays
        // in the bag.
        assertEquals("无法装备", game.noticeMessage);
        assertEquals(-1, game.party[0].equip[3]);
        assertEquals(1, game.itemCounts[0][19]);
        // map opcode 23 gives 宁采臣 role 1
        game.party[1].role = 1;
        // Right switches to party[1] while the cursor stays on slot 3, so the two picks equip it
        // there.
        Phone.pressAfterMessage(-4);
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-6);
        assertEquals(19, game.party[1].equip[3]);
        // Wearing item 19 makes maxMp 50 + 30 = 80.
        assertEquals(50 + 30, game.party[1].maxMp);
        assertEquals(0, game.itemCounts[0][19]);
    }

    @Test
    public void bagItemRestoresTheChosenHero() throws Exception {
        openStatus();
        // Row 1 of itemCounts is the bag: two 草药 (item 0) and one 信件 (item 17).
        game.itemCounts[1][0] = 2;
        game.itemCounts[1][17] = 1;
        // HP starts at 40 so that the heal can be measured.
        game.party[1].hp = 40;
        // Down then pick opens the bag page, mode -25.
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-6);
        assertEquals(-25, game.mode);
        // 草药, then the hero: 小倩 first, down to 宁采臣
        Phone.pressAfterMessage(-6);
        assertEquals(1, game.confirmChoice);
        Phone.pressAfterMessage(-2);
        assertSame(game.party[1], game.selected);
        Phone.pressAfterMessage(-6);
        // The HP rises on later frames, so the test polls until it reaches 40 + 50 = 90.
        Phone.waitFor("the HP to rise", new Phone.Check() {
            public boolean ok() {
                return game.party[1].hp == 90;
            }
        });
        // One of the two herbs is used up.
        assertEquals(1, game.itemCounts[1][0]);
        // 信件 is a quest item
        Phone.pressAfterMessage(-7);
        // Back leaves the hero choice, then down moves to the second bag entry, 信件.
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-6);
        assertEquals("任务物品", game.noticeMessage);
        // A quest item is refused and not consumed.
        assertEquals(1, game.itemCounts[1][17]);
        Phone.pressAfterMessage(-7);
        assertEquals(98, game.mode);
    }

    @Test
    public void magicListsTheHerosSkills() throws Exception {
        openStatus();
        // Up then pick opens the magic page, mode -80.
        Phone.pressAfterMessage(-1);
        Phone.pressAfterMessage(-6);
        assertEquals(-80, game.mode);
        // 小倩 knows 天雷 (tab 金) and 鼓舞 (tab 风)
        assertEquals(12, game.selected.currentSkill());
        // Right moves to the next tab, which changes the current skill from 12 to 13.
        Phone.pressAfterMessage(-4);
        assertEquals(13, game.selected.currentSkill());
        Phone.pressAfterMessage(-7);
        assertEquals(98, game.mode);
    }

    @Test
    public void monsterBookPagesWrap() throws Exception {
        openStatus();
        // One item 18 in the bag, which is the only entry, so the two picks below open the monster
        // book (mode -16).
        game.itemCounts[1][18] = 1;
        Phone.pressAfterMessage(-2);
        Phone.pressAfterMessage(-6);
        Phone.pressAfterMessage(-6);
        assertEquals(-16, game.mode);
        assertEquals(0, game.category);
        // indexMap turns the page number into a monsterTexts row, while menuLabels[0] holds that
        // monster's description line.
        assertEquals("狐妖", game.monsterTexts[game.indexMap[game.category]][0]);
        assertEquals("狐狸所化，善惑人心", game.menuLabels[0]);
        // Left from page 0 wraps to page 12, the last page.
        Phone.pressAfterMessage(-3);
        assertEquals(12, game.category);
        assertEquals("猛虎", game.monsterTexts[game.indexMap[game.category]][0]);
        assertEquals("山中之王，力大无穷", game.menuLabels[0]);
        // Right from page 12 wraps back to page 0, and the next right moves on to page 1.
        Phone.pressAfterMessage(-4);
        assertEquals(0, game.category);
        Phone.pressAfterMessage(-4);
        assertEquals("贼人", game.monsterTexts[game.indexMap[game.category]][0]);
        assertEquals("拦路的强盗", game.menuLabels[0]);
        Phone.pressAfterMessage(-7);
        assertEquals(98, game.mode);
    }
}
