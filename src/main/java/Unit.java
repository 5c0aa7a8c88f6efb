import javax.microedition.lcdui.Image;

// One fighter in battle: a party member (side 1) or a monster (side -1).
public class Unit {

    // 0 idle, 1 acting, 3 down, 4 support target, 5 attack target, 6 dying, -1 hit, -2 missed
    byte state;
    // 0-25 skill id, 26 attack, 27 defend, 28 special, 29 item
    byte action;
    // combatants[] index of the target, -1 all heroes, -2 all monsters
    byte target;
    // own index in enemies[]
    byte slot;
    // own index in heroes[] or monsters[]
    byte partyIndex;
    // hero: party slot; monster: first of its two image ids
    byte spriteIndex;
    // 1 player side, -1 monsters
    byte side;
    // feet point (HCENTER | BOTTOM)
    short posX;
    short posY;
    byte halfHeight;

    short hp;
    short maxHp;
    short mp;
    short maxMp;
    short speed;
    short attack;
    short defense;
    byte level;
    int exp;
    // hero: exp gathered toward the next level; monster: exp it gives
    short expPool;
    boolean inParty;
    // weapon, body, shoes, accessory; -1 = empty
    byte[] equip;
    // proficiency per skill id, -1 = not learned
    short[] skills;

    // skill screen: learned skill ids per tab, current tab, row and first visible row
    byte[][] skillLists;
    byte skillTab;
    byte skillIndex;
    byte skillScroll;

    // hp and mp still to take off; negative heals
    short pendingDamage;
    short pendingMp;
    // ailment {type, turns}; turns -1 = immune
    byte[] status;
    // {amount, turns} added to defense
    short[] defenseBuff;
    // {amount, turns} added to attack
    short[] attackBuff;
    // {element, turns} from items 37-41
    short[] elementCharm;
    // item reserved for action 29, -1 = none
    byte pendingItem;
    // frame ids of the action animation
    byte[] actionFrames;
    // fixed amount set by scripted AI
    short actionValue;

    String name;
    byte attribute;
    // [0] idle ... last = down pose
    Image[] frames;
    short initiative;
    byte[] growth;
    // set by map script 23; 1 may wear item 19
    byte role;

    public Unit() {
        frames = new Image[2];
        status = new byte[2];
        defenseBuff = new short[2];
        attackBuff = new short[2];
        elementCharm = new short[2];
        growth = new byte[2];
        equip = new byte[] { -1, -1, -1, -1 };
        pendingItem = -1;
        // monsters: two frames of the step forward, then the strike image
        actionFrames = new byte[] { 0, 0, 1, 1 };
    }

    // frame shown while stepped forward: the last one of the action
    int attackFrame() {
        return actionFrames[actionFrames.length - 1];
    }

    // frame n of the action, held on the last one
    int frameAt(int n) {
        if (n >= actionFrames.length) {
            n = actionFrames.length - 1;
        }
        if (n < 0) {
            n = 0;
        }
        return actionFrames[n];
    }

    // AI: the plain attack or one of its learned skills, all equally likely
    byte chooseAction() {
        int count = 1;
        for (int id = 0; id < 26 && id < skills.length; id++) {
            if (skills[id] >= 0) {
                count++;
            }
        }
        int pick = BattleScreen.randomInt(count);
        for (int id = 0; id < 26 && id < skills.length; id++) {
            if (skills[id] >= 0) {
                if (pick == 0) {
                    return (byte) id;
                }
                pick--;
            }
        }
        return 26;
    }

    // skill screen keys: -3/-4 change tab, -1/-2 move the row, 4 rows visible
    void moveSkillCursor(int key) {
        if (key == -3 || key == -4) {
            skillTab = (byte) ((skillTab + (key == -3 ? 5 : 1)) % 6);
            skillIndex = 0;
            skillScroll = 0;
        } else if (key == -1) {
            if (skillIndex > 0) {
                skillIndex--;
            }
            if (skillIndex < skillScroll) {
                skillScroll = skillIndex;
            }
        } else if (key == -2) {
            if (skillIndex < skillLists[skillTab].length - 1) {
                skillIndex++;
            }
            if (skillIndex >= skillScroll + 4) {
                skillScroll = (byte) (skillIndex - 3);
            }
        }
    }

    byte currentSkill() {
        return skillLists[skillTab][skillIndex];
    }

    // opens the skill screen: learned skills sorted into their tabs, first non-empty tab shown
    void openSkillScreen() {
        BattleScreen engine = MainMidlet.getInstance().canvas;
        int last = skills.length < 26 ? skills.length : 26;
        byte[] counts = new byte[6];
        for (int id = 0; id < last; id++) {
            if (skills[id] >= 0) {
                counts[engine.getSkillTab(id)]++;
            }
        }
        skillLists = new byte[6][];
        for (int tab = 0; tab < 6; tab++) {
            skillLists[tab] = new byte[counts[tab]];
            counts[tab] = 0;
        }
        for (int id = 0; id < last; id++) {
            if (skills[id] >= 0) {
                int tab = engine.getSkillTab(id);
                skillLists[tab][counts[tab]++] = (byte) id;
            }
        }
        skillTab = 0;
        while (skillTab < 5 && skillLists[skillTab].length == 0) {
            skillTab++;
        }
        skillIndex = 0;
        skillScroll = 0;
    }

    // battle over: drop ailment and modifiers
    void endBattle() {
        status[0] = 0;
        status[1] = 0;
        defenseBuff[0] = 0;
        defenseBuff[1] = 0;
        attackBuff[0] = 0;
        attackBuff[1] = 0;
        elementCharm[0] = 0;
        elementCharm[1] = 0;
    }

    // battle over: drop the turn's command and pending values; the down stay down
    void clearBattleState() {
        if (state == 6) {
            state = 3;
        } else if (state != 3) {
            state = 0;
        }
        action = 0;
        target = 0;
        pendingDamage = 0;
        pendingMp = 0;
        actionValue = 0;
        initiative = 0;
    }

    // keep hp and mp inside their maxima
    void clampHpMp() {
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (mp < 0) {
            mp = 0;
        }
    }

    // full restore, the down included
    void restoreFully() {
        hp = maxHp;
        mp = maxMp;
        state = 0;
        status[0] = 0;
        status[1] = 0;
    }

    // new game or load: back to the defaults for what loadParty and the save do not set
    void resetToDefaults() {
        endBattle();
        clearBattleState();
        state = 0;
        pendingItem = -1;
        for (int i = 0; i < equip.length; i++) {
            equip[i] = -1;
        }
        exp = 0;
        inParty = false;
        role = 0;
    }

    // after a level-up: a living unit is refilled to its new maxima
    void refillIfAlive() {
        if (state != 3 && state != 6) {
            hp = maxHp;
            mp = maxMp;
        }
    }

    // element for calcDamage; an item charm overrides it while it lasts
    int getElement() {
        if (elementCharm[1] > 0) {
            return elementCharm[0];
        }
        return attribute;
    }

    // monsters: table column 7 is the exp they give
    void setExpReward(short value) {
        expPool = value;
    }

    // y of the side arrows (BOTTOM anchor): middle of the sprite
    int screenY() {
        return posY - halfHeight;
    }
}
