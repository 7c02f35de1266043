package com.renrarel.shared.models;

import java.util.Arrays;

/** Per-user control customization. */
public class ControlsConfig {

	/** Actions bindable to a key or mouse button. */
	public static final int A_SPELL1 = 0, A_SPELL2 = 1, A_SPELL3 = 2, A_SPELL4 = 3,
			A_HP = 4, A_MANA = 5, A_RUNE = 6, A_EXTRA1 = 7;
	/**
	 * Actions 8 to 14 have no constant of their own: they are extra slots 2 to 8, reached as
	 * A_EXTRA1 + i. ACTION_NAMES relies on this numbering.
	 */
	public static final int A_TURN_UP = 15, A_TURN_DOWN = 16,
			A_TURN_LEFT = 17, A_TURN_RIGHT = 18,
			A_LOCK = 19,
			A_WALK_UP = 20, A_WALK_DOWN = 21,
			A_WALK_LEFT = 22, A_WALK_RIGHT = 23,
			A_WALK_UP_LEFT = 24, A_WALK_UP_RIGHT = 25,
			A_WALK_DOWN_LEFT = 26, A_WALK_DOWN_RIGHT = 27;
	public static final int A_PICKUP = 28;
	public static final int A_NEXT_TARGET = 29;
	public static final int A_CLEAR_TARGET = 30;
	public static final int A_INVENTORY = 31;
	public static final int A_MINIMAP = 32;
	public static final int A_MENU = 33;

	/**
	 * This must equal A_MENU + 1 and the length of ACTION_NAMES, since keys holds ACTIONS * 2
	 * entries.
	 */
	public static final int ACTIONS = 34;
	/** Key codes; a mouse button n is stored as MOUSE_BASE + n. */
	public static final int MOUSE_BASE = 1000;
	/** Modifier bits folded into a stored combination: plain value = no modifier. */
	public static final int MOD_CTRL = 0x10000, MOD_SHIFT = 0x20000, MOD_ALT = 0x40000;
	/**
	 * This is 0xFFFF and strips the modifier bits. For example, MOD_CTRL | K_W = 0x10033, and
	 * masking gives 51 (K_W). Mouse codes (MOUSE_BASE + n) fit below the mask.
	 */
	public static final int CODE_MASK = MOD_CTRL - 1;
	public static final String[] ACTION_NAMES = {
		"Spell slot 1", "Spell slot 2", "Spell slot 3", "Spell slot 4",
		"Health potion", "Mana potion", "Rune slot", "Extra slot 1",
		"Extra slot 2", "Extra slot 3", "Extra slot 4", "Extra slot 5",
		"Extra slot 6", "Extra slot 7", "Extra slot 8",
		"Turn up", "Turn down", "Turn left", "Turn right",
		"Lock (hold + click to turn)",
		"Walk up", "Walk down", "Walk left", "Walk right",
		"Walk up-left", "Walk up-right", "Walk down-left", "Walk down-right",
		"Pick up", "Next target", "Clear target", "Inventory", "Map", "Menu"
	};

	/** Key codes used by the default bindings. */
	private static final int K_NUM_1 = 8;
	private static final int K_UP = 19, K_DOWN = 20, K_LEFT = 21, K_RIGHT = 22;
	private static final int K_A = 29, K_C = 31, K_D = 32, K_E = 33, K_F = 34,
			K_G = 35, K_H = 36, K_I = 37, K_M = 41, K_Q = 45, K_R = 46,
			K_S = 47, K_T = 48, K_W = 51, K_Z = 54;
	private static final int K_SPACE = 62;
	private static final int K_F1 = 131;
	private static final int K_NUMPAD_1 = 145, K_NUMPAD_3 = 147,
			K_NUMPAD_7 = 151, K_NUMPAD_9 = 153;

	/** Zoom factor per view range (bigger = further). */
	public static final float[] VIEW_ZOOM = { 1f, 1.3333334f, 1.6f };
	public static final String[] VIEW_NAMES = { "Normal", "Far", "Farthest" };

	public static final float HUD_W = 1280f, HUD_H = 720f;
	public static final float SCALE_MIN = 0.6f, SCALE_MAX = 1.4f;
	/** Per-element range: one element can be resized independently of the layer. */
	public static final float ELEM_SCALE_MIN = 0.5f, ELEM_SCALE_MAX = 2.0f;
	/** Lowest allowed opacity. */
	public static final float OPACITY_MIN = 0.25f;

	/** Movable HUD elements — slots come first. */
	public static final int MAX_EXTRA_SLOTS = 8;
	public static final int E_SPELL1 = 0, E_HP = 4, E_MANA = 5, E_RUNE = 6, E_EXTRA1 = 7;
	/**
	 * Elements 7 to 14 are the eight extra slots (E_EXTRA1 + MAX_EXTRA_SLOTS - 1 = 14).
	 */
	public static final int E_LOCK = 15, E_JOYSTICK = 16, E_BARS = 17, E_MENU = 18,
			E_PICKUP = 19, E_AMMO = 20, E_MINIMAP = 21;
	public static final int HUD_ELEMS = 22;
	/**
	 * The index order follows the E_ constants and the length must be HUD_ELEMS. Entries 0 to 14
	 * line up with actions 0 to 14.
	 */
	public static final String[] ELEM_NAMES = {
		"Spell 1", "Spell 2", "Spell 3", "Spell 4", "Health potion",
		"Mana potion", "Rune", "Extra 1", "Extra 2", "Extra 3", "Extra 4",
		"Extra 5", "Extra 6", "Extra 7", "Extra 8", "Lock", "Joystick",
		"HP / Mana / Exp", "Menu buttons", "Pick up", "Arrows", "Minimap"
	};

	/** What a slot holds. */
	public static final int SLOT_EMPTY = 0, SLOT_SPELL = 1, SLOT_RUNE = 2,
			SLOT_ITEM = 3, SLOT_PRESET = 4;

	public static final int PLATFORM_PC = 0, PLATFORM_MOBILE = 1;
	public static final int MAX_PRESETS = 5;
	/** Fixed slots: 4 spells, HP, Mana, Rune. */
	public static final int FIXED_SLOTS = 7;
	public static final int PRESET_SLOTS = 6;
	/** Longest accepted preset name. */
	public static final int NAME_MAX = 20;

	public float hudScale = 1f;
	/** Global opacity of the whole HUD layer (1 = opaque). */
	public float hudOpacity = 1f;
	/**
	 * This must stay in the range 0 to 2, the same as VIEW_NAMES.
	 */
	public int viewRange = 0;    // index into VIEW_ZOOM
	public boolean lockButton = false;
	/** Grid extras unlocked beyond the base grid (0..MAX_EXTRA_SLOTS). */
	public int extraSlots = 0;
	public int[] slotType = new int[MAX_EXTRA_SLOTS];
	public int[] slotId = new int[MAX_EXTRA_SLOTS];
	/** Template ids bound to the HP, Mana and Rune slots. */
	public int hpTpl, manaTpl, runeTpl;
	/** Fixed slot content (spells/HP/Mana/Rune). */
	public int[] fixedType = new int[FIXED_SLOTS];
	/**
	 * This is parallel to fixedType and indexed the same way.
	 */
	public int[] fixedId = new int[FIXED_SLOTS];
	/** Two bindings per action: keys[a * 2] and keys[a * 2 + 1]. */
	public int[] keys = defaultKeys();
	/** Show the on-screen analog joystick (mobile). */
	public boolean joystick = false;
	/**
	 * A value of -1 means the element has not been moved.
	 */
	public float[] elemX = filled(-1), elemY = filled(-1);
	/** Per-element resize (1 = base size) and opacity (1 = opaque). */
	public float[] elemScale = filled(1);
	public float[] elemAlpha = filled(1);

	private static float[] filled(float v) {
		float[] a = new float[HUD_ELEMS];
		Arrays.fill(a, v);
		return a;
	}

	public static int[] defaultKeys() {
		int[] k = new int[ACTIONS * 2];
		// Any binding not assigned below stays 0.
		for (int i = 0; i < 4; i++) { k[i * 2] = K_NUM_1 + i; } // spells = the 1-4 keys
		k[A_SPELL1 * 2 + 1] = K_SPACE;
		k[A_HP * 2] = K_G;
		k[A_MANA * 2] = K_H;
		k[A_PICKUP * 2] = K_F;
		k[A_RUNE * 2] = K_R;
		// The eight extra slots get eight consecutive codes starting at K_F1, so codes 131 to 138
		// go to actions 7 to 14.
		for (int i = 0; i < 8; i++) { k[(A_EXTRA1 + i) * 2] = K_F1 + i; }
		// Turning uses the walk keys with Ctrl added, so the stored value alone tells turn and
		// walk apart.
		k[A_TURN_UP * 2] = MOD_CTRL | K_W;
		k[A_TURN_DOWN * 2] = MOD_CTRL | K_S;
		k[A_TURN_LEFT * 2] = MOD_CTRL | K_A;
		k[A_TURN_RIGHT * 2] = MOD_CTRL | K_D;
		k[A_TURN_UP * 2 + 1] = MOD_CTRL | K_UP;
		k[A_TURN_DOWN * 2 + 1] = MOD_CTRL | K_DOWN;
		k[A_TURN_LEFT * 2 + 1] = MOD_CTRL | K_LEFT;
		k[A_TURN_RIGHT * 2 + 1] = MOD_CTRL | K_RIGHT;
		k[A_WALK_UP * 2] = K_W;
		k[A_WALK_DOWN * 2] = K_S;
		k[A_WALK_LEFT * 2] = K_A;
		k[A_WALK_RIGHT * 2] = K_D;
		k[A_WALK_UP * 2 + 1] = K_UP;
		k[A_WALK_DOWN * 2 + 1] = K_DOWN;
		k[A_WALK_LEFT * 2 + 1] = K_LEFT;
		k[A_WALK_RIGHT * 2 + 1] = K_RIGHT;
		k[A_WALK_UP_LEFT * 2] = K_Q;
		k[A_WALK_UP_RIGHT * 2] = K_E;
		k[A_WALK_DOWN_LEFT * 2] = K_Z;
		k[A_WALK_DOWN_RIGHT * 2] = K_C;
		k[A_WALK_UP_LEFT * 2 + 1] = K_NUMPAD_7;
		k[A_WALK_UP_RIGHT * 2 + 1] = K_NUMPAD_9;
		k[A_WALK_DOWN_LEFT * 2 + 1] = K_NUMPAD_1;
		k[A_WALK_DOWN_RIGHT * 2 + 1] = K_NUMPAD_3;
		k[A_NEXT_TARGET * 2] = K_T;
		k[A_INVENTORY * 2] = K_I;
		k[A_MINIMAP * 2] = K_M;
		return k;
	}

	public static ControlsConfig defaults() { return new ControlsConfig(); }

	/**
	 * A negative coordinate means the element keeps its default position. Both coordinates must be
	 * set for it to count as moved.
	 */
	public boolean moved(int elem) { return elemX[elem] >= 0 && elemY[elem] >= 0; }

	/**
	 * This restores the same values that filled() gives a new instance.
	 */
	public void resetElem(int elem) {
		elemX[elem] = -1; elemY[elem] = -1; elemScale[elem] = 1; elemAlpha[elem] = 1f;
	}

	/**
	 * Every array is cloned, so editing the copy never changes this instance.
	 */
	public ControlsConfig copy() {
		ControlsConfig c = new ControlsConfig();
		c.hudScale = hudScale; c.hudOpacity = hudOpacity;
		c.viewRange = viewRange; c.lockButton = lockButton;
		c.extraSlots = extraSlots;
		c.slotType = slotType.clone(); c.slotId = slotId.clone();
		c.hpTpl = hpTpl; c.manaTpl = manaTpl; c.runeTpl = runeTpl;
		c.fixedType = fixedType.clone(); c.fixedId = fixedId.clone();
		c.keys = keys.clone(); c.joystick = joystick;
		c.elemX = elemX.clone(); c.elemY = elemY.clone();
		c.elemScale = elemScale.clone(); c.elemAlpha = elemAlpha.clone();
		return c;
	}

	/** Shared structural check for slot content. */
	public static boolean validContent(int type, int id) {
		// A preset id counts from 1 to PRESET_SLOTS. Any other type must be SPELL, RUNE or ITEM
		// with an id from 1 to 9,999,999, so SLOT_EMPTY never passes.
		if (type == SLOT_PRESET) { return id >= 1 && id <= PRESET_SLOTS; }
		return type >= SLOT_SPELL && type <= SLOT_ITEM && id > 0 && id < 10_000_000;
	}
}
