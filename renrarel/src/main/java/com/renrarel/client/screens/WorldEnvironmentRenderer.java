/*
 * Drives everything around the player that is not the player: it builds the Box2D light setup,
 * reads each loaded map's light and particle layers, recomputes the ambient colour each frame from
 * the world clock's sun altitude, classifies biome and cover, and feeds these values to weather,
 * wildlife, colour grading and ambient sound. A frame is expected to run updateDayLight and the
 * update methods first, then beginWorldTarget, the draw methods, renderLights and endWorldTarget,
 * which presents the offscreen frame. Shared fields such as dayAmbient, dayNight, daySunAlt, biome
 * and coverNear are written by one stage and read by later ones. All map, camera and player data
 * comes through the MainGameScreen back-reference, and tiles are 24 world units square throughout.
 */
package com.renrarel.client.screens;

import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.renrarel.client.DevLog;
import com.renrarel.client.WorldResolution;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.ColorGrade;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.effects.WorldTarget;
import com.renrarel.client.i18n.T;
import com.renrarel.client.spells.SpellLights;
import com.renrarel.client.ui.RavionHudArt;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.world.AmbientSound;
import com.renrarel.client.world.Biome;
import com.renrarel.client.world.EnvOverride;
import com.renrarel.client.world.Fauna;
import com.renrarel.client.world.ShadowLights;
import com.renrarel.client.world.TileKind;
import com.renrarel.client.world.VegetationRenderer;
import com.renrarel.client.world.WeatherState;
import com.renrarel.client.world.WorldLife;
import com.renrarel.client.world.WorldTime;
import com.renrarel.shared.WorldClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The world environment around the player: Box2D lighting (day/night ambient with dawn/dusk tint,
 * the player light, map lights, spell lights and the particle FX light), the map's particles, the
 * biome, weather and wildlife ({@link WorldLife}, {@link Fauna}), the ambient soundscape, the world
 * render target with its colour-grade and colourblind passes, the HUD day clock and the network
 * signal meter beside it. Game state is reached through the screen's back-reference;
 * {@link #dispose()} closes every owned object.
 */
public class WorldEnvironmentRenderer {

    /**
     * Back-reference through which every method reads maps, camera, player tile and preferences;
     * the renderer keeps no copy of that state.
     */
    final MainGameScreen screen;
    private final WorldLife.Source lifeSource; // tile-kind scan of the player's floor, handed to WorldLife
    public AmbientSound ambientSound;
    /**
     * Created by initRayHandler and null before it; most lighting methods return early while it is
     * null.
     */
    public RayHandler rayHandler;
    public PointLight playerLight;
    /**
     * When set, worldTargetWanted always returns false, so the world draws straight to the screen
     * and renderLights takes its direct update-and-render path.
     */
    public boolean legacyWorld;
    /**
     * Enables the drawWorldDebug tile overlay and makes updateBiome show each biome change as a
     * status message.
     */
    public boolean worldDebug;
    public int nightLevel = -1; // -1 = not read from the preferences yet
    public float dayDark;       // 0..1 darkness of the ambient light
    public float dayNight;      // sky fade: 0 by day → 1 at night

    /**
     * Wires three callbacks that let world systems query the screen without holding it: the fauna
     * habitat, the WorldLife tile source and the fauna's sound voice. Only callbacks are created
     * here; WorldLife, AmbientSound and the Box2D lights are built later, lazily or by
     * initRayHandler.
     */
    public WorldEnvironmentRenderer(MainGameScreen screen) {
        this.screen = screen;
        faunaHabitat = new Fauna.Habitat() {
            @Override
            public int kinds(int tx, int ty) {
                return WorldEnvironmentRenderer.this.screen.kindMaskAt(tx, ty);
            }

            @Override
            public boolean blocked(int tx, int ty) {
                return WorldEnvironmentRenderer.this.screen.isBlockedGrid(tx, ty);
            }

            @Override
            public boolean safe(int tx, int ty) {
                return WorldEnvironmentRenderer.this.screen.isSafeZoneTile(tx, ty);
            }

            @Override
            public Biome zone(int tx, int ty) {
                // Samples the tile centre (tile * 24 + 12) on the player's floor, not the tile's
                // own floor, converts it into each map's local space by that map's offset, and
                // returns the first labelled zone found; null means no map labels it.
                int floor = WorldEnvironmentRenderer.this.screen.playerFloor();
                float px = tx * 24f + 12f;
                float py = ty * 24f + 12f;
                for (int i = 0; i < WorldEnvironmentRenderer.this.screen.maps.size; i++) {
                    if (WorldEnvironmentRenderer.this.screen.mapFloor(i) != floor) continue;
                    Biome zone = WorldEnvironmentRenderer.this.screen.scanOf(i).zoneAt(
                            px - WorldEnvironmentRenderer.this.screen.mapOffsetX.get(i),
                            py - WorldEnvironmentRenderer.this.screen.mapOffsetY.get(i));
                    if (zone != null) return zone;
                }
                return null;
            }
        };
        // Translates a tile rectangle in world tiles into each same-floor map's local grid and
        // back: a map offset of 480 units is 20 tiles, so a request for tiles 25..30 scans local
        // tiles 5..10 and reports them to the visitor as 25..30 again. Offsets are rounded, so a
        // map placed off the tile grid reports to the nearest tile.
        lifeSource = (kind, minTileX, minTileY, maxTileX, maxTileY, visitor) -> {
            int floor = this.screen.playerFloor();
            for (int i = 0; i < this.screen.maps.size; i++) {
                if (this.screen.mapFloor(i) != floor) continue;
                int offX = Math.round(this.screen.mapOffsetX.get(i) / 24f);
                int offY = Math.round(this.screen.mapOffsetY.get(i) / 24f);
                this.screen.scanOf(i).forEach(kind, minTileX - offX, minTileY - offY,
                        maxTileX - offX, maxTileY - offY,
                        (x, y) -> visitor.tile(x + offX, y + offY));
            }
        };
        // The voice reads the ambientSound field when a sound fires, because AmbientSound is only
        // created on the first updateWorldLife; creature sounds raised before then are dropped,
        // not queued.
        fauna.setVoice((sound, x, y) -> {
            AmbientSound ambientSound = this.ambientSound;
            if (ambientSound != null) ambientSound.fauna(sound, x, y);
        });
    }

    /** Builds the ray handler, the player light, the spell lights and the dormant FX light. Map lights follow via {@link #loadMapLighting}. */
    public void initRayHandler(World physicsWorld) {
        rayHandler = new RayHandler(physicsWorld);
        // Shadows stay on so floor blockers cut map lights, and culling lets box2dLights skip
        // lights outside the camera view.
        rayHandler.setShadows(true);
        rayHandler.setCulling(true);
        // The player light starts at the physics player position with 128 rays; loadMapLighting
        // later recolours, resizes or switches it off per map. Xray makes it ignore blockers, so
        // walls never cut the player's own glow.
        playerLight = new PointLight(rayHandler, 128, Color.valueOf("ffcc66aa"), 180f, screen.playerX, screen.playerY);
        playerLight.setSoftnessLength(2.5f);
        playerLight.setXray(true);
        // SpellLights shares this ray handler, so it is built after it; updateSpellLights and
        // collectShadowLights skip spell lights while this field is still null.
        spellLights = new SpellLights(rayHandler);

        // Particle FX point light (created dormant; syncFxLight drives it from ParticleEngine25D each frame).
        fxLight = new PointLight(rayHandler, 48, Color.WHITE, 100f, 0f, 0f);
        fxLight.setXray(true);
        fxLight.setSoftnessLength(8f);
        fxLight.setActive(false);
    }

    /** Mirrors the current ParticleEngine25D light onto fxLight for this frame. */
    private void syncFxLight() {
        // Returns until initRayHandler has built the light. Below an intensity of 0.02 the light
        // is switched off instead of drawn faintly, and setActive(false) is only called when it
        // was on.
        if (fxLight == null) return;
        ParticleEngine25D e = ParticleEngine25D.current;
        if (e == null || e.lightI <= 0.02f) {
            if (fxLight.isActive()) fxLight.setActive(false);
            return;
        }
        // Dimmed and shrunk relative to the emitter's own intensity.
        float a = Math.min(1f, e.lightI * 0.35f);
        // fxLightColor is reused scratch, so the per-frame sync allocates nothing.
        fxLight.setColor(fxLightColor.set(e.lightR, e.lightG, e.lightB, a));
        fxLight.setDistance(e.lightRadius * (0.6f + Math.min(1f, e.lightI) * 0.4f));
        fxLight.setPosition(e.lightX, e.lightY);
        fxLight.setActive(true);
    }

    /** Applies the map's ambientLight + player light and builds its "lights" and "particles" layers. */
    public void loadMapLighting(TiledMap map) {
        // Map properties are optional: colours may carry a leading '#', cut before Color.valueOf,
        // and numbers may arrive as Float or String; a string that fails to parse leaves the
        // default in place.
        String amb = map.getProperties().get("ambientLight", String.class);
        String pCol = map.getProperties().get("playerLightColor", String.class);

        // The player light's distance and softness only take effect when the map also sets
        // playerLightColor.
        Object distObj = map.getProperties().get("playerLightDistance");
        float pDist = 180f;
        if (distObj instanceof Float) pDist = (Float) distObj;
        else if (distObj instanceof String) try { pDist = Float.parseFloat((String) distObj); } catch (Exception e) {}

        Object softObj = map.getProperties().get("playerLightSoftness");
        float pSoft = 2.5f;
        if (softObj instanceof Float) pSoft = (Float) softObj;
        else if (softObj instanceof String) try { pSoft = Float.parseFloat((String) softObj); } catch (Exception e) {}

        // Ambient and player light are only applied once initRayHandler has built the ray handler.
        if (rayHandler != null) {
            if (amb != null) {
                // overworldAmbient is only replaced when a map sets ambientLight; updateDayLight
                // multiplies the sun colour by it, so a map without the property keeps the earlier
                // value there even though the ray handler is set to white now.
                overworldAmbient = Color.valueOf(amb.startsWith("#") ? amb.substring(1) : amb);
                rayHandler.setAmbientLight(overworldAmbient);
            } else {
                rayHandler.setAmbientLight(Color.WHITE);
            }
            if (playerLight != null) {
                if (pCol != null) {
                    playerLight.setColor(Color.valueOf(pCol.startsWith("#") ? pCol.substring(1) : pCol));
                    playerLight.setDistance(pDist);
                    playerLight.setSoftnessLength(pSoft);
                    playerLight.setActive(true);
                } else {
                    // A map with no playerLightColor turns the player light off entirely.
                    playerLight.setActive(false);
                }
            }
        }

        lampsOn = null; // undefined → updateDayLight reapplies on/off to the new lights
        MapLayer layer = map.getLayers().get("lights");
        if (layer != null) {
            // Each object becomes a 100-ray xray PointLight at its x/y with a default distance of
            // 150. They are appended to overworldLights, which this method never clears, so every
            // loaded map adds its lamps to the one list updateDayLight switches on and off.
            for (MapObject obj : layer.getObjects()) {
                float x = obj.getProperties().get("x", 0f, Float.class);
                float y = obj.getProperties().get("y", 0f, Float.class);
                String colorStr = obj.getProperties().get("color", "ffa400ff", String.class); // amber torch color (RRGGBBAA)

                Object distObjLight = obj.getProperties().get("distance");
                float dist = 150f;
                if (distObjLight instanceof Float) dist = (Float) distObjLight;
                else if (distObjLight instanceof String) try { dist = Float.parseFloat((String)distObjLight); } catch (Exception e) {}

                if (colorStr.startsWith("#")) colorStr = colorStr.substring(1); // fix for GDX Color parsing if it comes with #

                PointLight pl = new PointLight(rayHandler, 100, Color.valueOf(colorStr), dist, x, y);
                pl.setXray(true);
                overworldLights.add(pl);
            }
        }

        MapLayer particleLayer = map.getLayers().get("particles");
        if (particleLayer != null) {
            for (MapObject obj : particleLayer.getObjects()) {
                float x = obj.getProperties().get("x", 0f, Float.class);
                float y = obj.getProperties().get("y", 0f, Float.class);
                // A rectangle object is treated as its centre point here, and the rectangle itself
                // becomes the roaming area further down.
                boolean isRect = obj instanceof RectangleMapObject;
                if (isRect) {
                    RectangleMapObject rectObj = (RectangleMapObject) obj;
                    x = rectObj.getRectangle().x + rectObj.getRectangle().width / 2f;
                    y = rectObj.getRectangle().y + rectObj.getRectangle().height / 2f;
                }

                // An object with a roaming or texture property becomes a RoamingParticle with its
                // own small light; any other object loads a libGDX ParticleEffect from the
                // particles folder, fireflies.p by default.
                if (obj.getProperties().containsKey("roaming") || obj.getProperties().containsKey("texture")) {
                    String texPath = obj.getProperties().get("texture", "particles/firefly.png", String.class);
                    // Asset paths are resolved from the asset root, so a leading assets/ (7
                    // characters) is cut off.
                    if (texPath.startsWith("assets/")) texPath = texPath.substring(7);
                    String colorStr = obj.getProperties().get("color", "ffffffff", String.class);

                    Object distObjLight = obj.getProperties().get("distance");
                    float dist = 50f;
                    if (distObjLight instanceof Float) dist = (Float) distObjLight;
                    else if (distObjLight instanceof String) try { dist = Float.parseFloat((String)distObjLight); } catch (Exception e) {}

                    if (colorStr.startsWith("#")) colorStr = colorStr.substring(1);

                    // Roaming lights use only 30 rays and default to distance 50; they join
                    // overworldLights, so the lamp switch in updateDayLight also turns them off by
                    // day.
                    PointLight pl = new PointLight(rayHandler, 30, Color.valueOf(colorStr), dist, x, y);
                    pl.setXray(true);
                    overworldLights.add(pl);

                    // Roaming area: the rectangle, or 80 units around the point.
                    float minX = x - 80f, maxX = x + 80f, minY = y - 80f, maxY = y + 80f;
                    if (isRect) {
                        RectangleMapObject rectObj = (RectangleMapObject) obj;
                        minX = rectObj.getRectangle().x;
                        minY = rectObj.getRectangle().y;
                        maxX = minX + rectObj.getRectangle().width;
                        maxY = minY + rectObj.getRectangle().height;
                    }

                    Object speedObj = obj.getProperties().get("speed");
                    // -1 means no speed was given; RoamingParticle then picks a random speed
                    // between 15 and 35 units per second.
                    float speed = -1f;
                    if (speedObj instanceof Float) speed = (Float) speedObj;
                    else if (speedObj instanceof String) try { speed = Float.parseFloat((String) speedObj); } catch (Exception e) {}

                    // A texture that fails to load is logged and that particle skipped; loading
                    // continues with the next object.
                    try {
                        Texture tex = new Texture(AssetStore.file(texPath));
                        roamingParticles.add(new RoamingParticle(minX, minY, maxX, maxY, pl, tex, speed));
                    } catch (Exception e) {
                        Gdx.app.error("Particles", "Erro ao carregar textura: " + texPath + " | " + e.getMessage());
                    }
                } else {
                    String effectName = obj.getProperties().get("effect", "fireflies.p", String.class);
                    try {
                        // The effect starts at once and keeps running; drawParticles updates and
                        // draws it each frame while the player is on floor 0.
                        ParticleEffect pe = new ParticleEffect();
                        pe.load(AssetStore.file("particles/" + effectName), AssetStore.file("particles"));
                        pe.setPosition(x, y);
                        pe.start();
                        activeParticles.add(pe);
                    } catch (Exception e) {
                        Gdx.app.error("Particles", "Erro ao carregar particle: " + effectName);
                    }
                }
            }
        }
    }

    // =============================================================
    //  Day/night ambient and underground lighting
    // =============================================================

    // Night darkness per configNight level.
    public static final float[] NIGHT_LEVELS = {0.45f, 0.6f, 0.75f, 0.88f};
    // Ambient tint of full night (dark blue); updated by setNightLevel.
    public static final Color DAY_NIGHT = new Color(0.62f * NIGHT_LEVELS[0] / 0.8f, 0.70f * NIGHT_LEVELS[0] / 0.8f, Math.min(1f, 1.00f * NIGHT_LEVELS[0] / 0.8f), 1f);
    // Dawn/dusk ambient tints for the twilight band (sun between 0° and +22°).
    public static final Color DAY_DAWN = new Color(0.84f, 0.70f, 0.74f, 1f); // violet/cool before sunrise
    /**
     * The twilight band in sunColor blends from DAY_NIGHT into one of these two at the horizon and
     * on into DAY_WARM, with isMorning choosing dawn or dusk.
     */
    public static final Color DAY_DUSK = new Color(0.88f, 0.64f, 0.50f, 1f); // warm orange after sunset
    // Warm "golden hour" white (just above the horizon) crossing up to pure white at midday.
    public static final Color DAY_WARM = new Color(0.98f, 0.91f, 0.81f, 1f);
    public static final float DAY_WHITE_ALT = 55f; // sun altitude where daylight is pure white
    public static final float DAY_WARM_ALT = 22f;  // altitude where the warm/golden tint starts to fade

    // Ambient light level while underground.
    public static final float UNDERGROUND_LEVEL = 0.55f;
    public static final float NIGHT_LEVEL = 0.45f;

    // Computed daylight (dawn/day/dusk/night) used as the ambient color.
    public final Color dayAmbient = new Color(Color.WHITE);
    // Map lamps' on/off state (null = undefined, reapplied by updateDayLight).
    public Boolean lampsOn;
    // Scratch color reused by updateDayLight().
    public final Color dayTmp = new Color();
    // Sun altitude (°) from the last computed frame.
    public float daySunAlt = 90f;

    /** The player's night level (0..NIGHT_LEVELS.length - 1), read from the preferences on demand. */
    public int nightLevel() {
        // The -1 sentinel makes the first call load configNight from the preferences without
        // writing it back; later calls return the cached level.
        if (nightLevel < 0) setNightLevel(screen.game.prefs.getInteger("configNight", 0), false);
        return nightLevel;
    }

    /** Applies {@code level}, updating the night tint and optionally persisting it. */
    public void setNightLevel(int level, boolean persist) {
        // Out-of-range levels are clamped, so 7 becomes 3 and -2 becomes 0.
        nightLevel = Math.max(0, Math.min(NIGHT_LEVELS.length - 1, level));
        float d = NIGHT_LEVELS[nightLevel];
        // DAY_NIGHT is a shared static colour rewritten in place, scaling fixed ratios by the
        // level's darkness over 0.8: level 0 (0.45) gives about 0.349, 0.394, 0.563, while level 3
        // (0.88) gives 0.682, 0.770 and a blue of 1.1 clamped to 1.
        DAY_NIGHT.set(0.62f * d / 0.8f, 0.70f * d / 0.8f, Math.min(1f, 1.00f * d / 0.8f), 1f);
        // Persisting flushes at once, so the chosen level is written without waiting for another
        // preference save.
        if (persist) { screen.game.prefs.putInteger("configNight", nightLevel); screen.game.prefs.flush(); }
    }

    /** Computes the daylight ambient color, darkness and lamp state for this frame. */
    public void updateDayLight() {
        nightLevel(); // make sure configNight has been read
        int pf = screen.playerFloor();
        // Below the surface the ambient is fixed at 0.55, 0.5225 and 0.484, averaging about 0.519
        // and so giving dayDark about 0.48; daySunAlt is pinned to -90 and dayNight to 0, so the
        // sky fade and the night lamp switch stay off underground.
        if (pf < 0) {
            // Underground: fixed ambient light regardless of the surface clock.
            dayAmbient.set(UNDERGROUND_LEVEL, UNDERGROUND_LEVEL * 0.95f, UNDERGROUND_LEVEL * 0.88f, 1f);
            daySunAlt = -90f;
            dayNight = 0f;
        } else {
            // Real sun altitude from the world clock's time and position.
            double alt = WorldClock.sunAltitude(WorldTime.skyNow(), WorldClock.latitude(), WorldClock.longitude());
            daySunAlt = (float) alt;
            // isMorning compares against the daySunAlt just stored, so the dawn or dusk choice
            // uses this frame's altitude.
            sunColor(daySunAlt, isMorning(), dayTmp);
            // Floor 10 multiplies by white and ignores the map's ambientLight; every other surface
            // floor is tinted by overworldAmbient.
            Color mapAmb = (pf == 10) ? Color.WHITE : overworldAmbient;
            dayAmbient.set(dayTmp.r * mapAmb.r, dayTmp.g * mapAmb.g, dayTmp.b * mapAmb.b, 1f);
            // Worked example: the fade starts 2° below the horizon and completes 6° later, so an
            // altitude of -2 gives 0, -5 gives 0.5, and -8 or lower gives 1.
            dayNight = Juice.clamp01((-daySunAlt - 2f) / 6f); // sky fade: 0 by day → 1 at night
        }
        // Weather dims the surface daylight.
        if (worldLife != null && pf >= 0) {
            float e = 1f - worldLife.weatherDim();
            dayAmbient.set(dayAmbient.r * e, dayAmbient.g * e, dayAmbient.b * e, 1f);
        }
        // dayDark is one minus the mean channel, so full white gives 0 and the default night tint
        // under a white map ambient (mean about 0.435) gives about 0.565.
        float lum = (dayAmbient.r + dayAmbient.g + dayAmbient.b) / 3f;
        dayDark = Juice.clamp01(1f - lum);
        if (rayHandler != null) rayHandler.setAmbientLight(dayAmbient);

        // Map lamps are on at night on the surface floor.
        boolean shouldBeOn = (pf == 0 && dayNight > 0.25f);
        // Lamps are only toggled when the wanted state changes or after syncSurfaceLights or
        // loadMapLighting reset lampsOn to null, so every light is not touched each frame.
        if (lampsOn == null || lampsOn != shouldBeOn) {
            lampsOn = shouldBeOn;
            for (Light l : overworldLights) l.setActive(shouldBeOn);
        }
    }

    /** Whether the ambient is pure white, so the light pass can be skipped. */
    public boolean fullDaylight() {
        // The 0.999 tolerance absorbs float rounding from the colour products; when it holds,
        // prepareLights, renderLights and collectShadowLights all skip their light work.
        return dayAmbient.r >= 0.999f && dayAmbient.g >= 0.999f && dayAmbient.b >= 0.999f;
    }

    /** Outdoor ambient/sun tint for a sun altitude (night → dawn/dusk → warm → white). */
    public static void sunColor(float alt, boolean morning, Color out) {
        // Each band lerps between its end colours by how far the altitude sits inside it: at 38.5°
        // the result is halfway from DAY_WARM to white ((38.5 - 22) / 33 = 0.5), at 11° halfway
        // from the dawn or dusk tint to DAY_WARM, and at -3° halfway from DAY_NIGHT to that tint.
        Color band = morning ? DAY_DAWN : DAY_DUSK; // violet before sunrise / warm after sunset
        if (alt >= DAY_WHITE_ALT) out.set(Color.WHITE);
        else if (alt >= DAY_WARM_ALT) out.set(DAY_WARM).lerp(Color.WHITE, (alt - DAY_WARM_ALT) / (DAY_WHITE_ALT - DAY_WARM_ALT));
        else if (alt >= 0f) out.set(band).lerp(DAY_WARM, alt / DAY_WARM_ALT);
        else if (alt >= -6f) out.set(DAY_NIGHT).lerp(band, (alt - -6f) / 6f);
        else out.set(DAY_NIGHT);
        // Alpha is set to 1 after the lerps so the result is opaque whatever the inputs hold.
        out.a = 1f;
    }

    /** Whether the sun will be higher in ten minutes, i.e. dawn rather than dusk. */
    public boolean isMorning() {
        // Uses the daySunAlt of the last updateDayLight, so callers get an answer only as current
        // as that frame; ten minutes is 600000 ms on the sky clock.
        return WorldClock.sunAltitude(WorldTime.skyNow() + 600_000L, WorldClock.latitude(), WorldClock.longitude()) > daySunAlt;
    }

    /** Resets the lamp state when the player's floor changes, so updateDayLight reapplies it. */
    public void syncSurfaceLights() {
        // Runs from prepareLights or renderLights every frame; only a floor change clears lampsOn,
        // so the next updateDayLight reapplies lamp state even when the wanted state already
        // matches.
        int key = screen.playerFloor();
        if (key == lightsFloor) return;
        lightsFloor = key;
        lampsOn = null; // undefined → updateDayLight reapplies the correct hour's on/off
    }

    /**
     * Every map lamp and roaming-particle light created by loadMapLighting; updateDayLight
     * switches them together and collectShadowLights picks shadow casters from it.
     */
    public final List<Light> overworldLights = new ArrayList<>();
    // Floor the lamp state was last synced for; Integer.MIN_VALUE = never.
    public int lightsFloor = Integer.MIN_VALUE;
    /**
     * Color.WHITE until a map sets ambientLight, then the parsed colour; this class only reads it
     * and never modifies it in place.
     */
    public Color overworldAmbient = Color.WHITE;

    /** Points the lights' occlusion at the current floor's physics world, or at an empty world when it has none. */
    public void syncLightBlockers() {
        // floorWorlds is keyed by floor, so the ray handler casts shadows only against the current
        // floor's bodies; setWorld is only called when the chosen world actually changes.
        if (rayHandler == null) return;
        World w = screen.floorWorlds.get(screen.playerFloor());
        if (w == null) { // no blocker world for this floor → one reusable empty world
            if (noBlockers == null) noBlockers = new World(new Vector2(0, 0), true);
            w = noBlockers;
        }
        if (w != lightWorld) {
            rayHandler.setWorld(w);
            lightWorld = w;
        }
    }

    /** Drops a floor's blocker world (bumping its generation) and disposes it unless it is the shared physicsWorld. */
    public void destroyLightBlockers(int floor) {
        // merge starts the floor's generation at 1 when absent and otherwise adds one, before the
        // world is removed from floorWorlds.
        screen.floorWorldGen.merge(floor, 1, Integer::sum);
        World w = screen.floorWorlds.remove(floor);
        // The shared physicsWorld may be registered as a floor's blocker world; here it is only
        // unlinked, never disposed.
        if (w != null && w != screen.physicsWorld) disposeLightWorld(w);
    }

    /** Disposes a light-blocker world, first moving the ray handler off it if it is in use. */
    public void disposeLightWorld(World w) {
        // The ray handler moves to the empty world first so it never keeps a disposed World;
        // noBlockers is created on demand if this is its first use.
        if (w == lightWorld && rayHandler != null) {
            if (noBlockers == null) noBlockers = new World(new Vector2(0, 0), true);
            rayHandler.setWorld(noBlockers);
            lightWorld = noBlockers;
        }
        w.dispose();
    }

    /** Feeds the spell lights the ambient, the player position and the active LIGHT condition. */
    public void updateSpellLights() {
        // Without a LIGHT condition both values are passed as 0; dayAmbient is whatever the last
        // updateDayLight computed, so that call comes first in a frame.
        if (spellLights == null) return;
        boolean light = screen.game.spellBook.hasCondition("LIGHT");
        spellLights.update(dayAmbient, screen.visualX, screen.visualY,
                light ? screen.game.spellBook.conditionValue("LIGHT") : 0,
                light ? screen.game.spellBook.conditionValue2("LIGHT") : 0);
    }

    /** Updates the lights for the world target's viewport; renderLights draws them afterwards. */
    public void prepareLights() {
        // lightsPrepared is cleared first so renderLights draws nothing when this returns early,
        // either with no ray handler or in full daylight.
        lightsPrepared = false;
        if (rayHandler == null) return;
        syncSurfaceLights();
        updateSpellLights();
        syncFxLight();
        if (fullDaylight()) return;
        // The light map is sized to the world target, not the screen, because renderLights
        // composites it into that target; in pixel mode beginPixelCamera has already snapped the
        // camera.
        rayHandler.useCustomViewport(0, 0, worldTargetW, worldTargetH);
        rayHandler.setCombinedMatrix(screen.camera);
        rayHandler.update();
        // Update and prepareRender run now, before the target begins, so renderLights only has to
        // composite the prepared light map.
        rayHandler.prepareRender();
        lightsPrepared = true;
    }

    /** Draws the light map: the prepared one into the world target, or a full update and render when drawing directly. */
    public void renderLights() {
        if (rayHandler == null) return;
        // Inside the world target the prepared light map is blended on top after enabling
        // blending. Without a target, as for the legacy world or a refused FBO, the syncs run here
        // and a full update and render uses the default screen viewport.
        if (worldTargetActive) {
            if (lightsPrepared) {
                Gdx.gl.glEnable(GL20.GL_BLEND);
                rayHandler.renderOnly();
            }
        } else {
            syncSurfaceLights();
            updateSpellLights();
            syncFxLight();
            if (!fullDaylight()) {
                rayHandler.useDefaultViewport();
                rayHandler.setCombinedMatrix(screen.camera);
                rayHandler.updateAndRender();
            }
        }
    }

    /**
     * Created with the renderer so the constructor can attach its voice; updated in
     * updateWorldLife and drawn in ground, air and after-light layers.
     */
    public final Fauna fauna = new Fauna();
    private final Fauna.Habitat faunaHabitat; // the view creatures sense their surroundings by (built in the constructor)
    /**
     * Filled by loadMapLighting from the particles layer and drawn by drawParticles; dispose
     * clears both lists.
     */
    public final List<RoamingParticle> roamingParticles = new ArrayList<>();
    public final List<ParticleEffect> activeParticles = new ArrayList<>();

    // Biome classified around the player every 0.5 s (see updateBiome).
    public WorldLife worldLife;
    /**
     * Replaced by updateBiome at most every 0.5 s; FIELD until the first classification.
     */
    public Biome biome = Biome.FIELD;
    /**
     * Seconds until the next classification; it starts at 0, so the first updateBiome with a
     * character classifies at once.
     */
    public float biomeT;
    public static final int BIOME_RADIUS = 12; // sample radius (tiles) of the tile-mix classification
    // Roof/cave cover: coverNear is 1 at the cover entry and fades to 0 at this distance (tiles).
    public static final float COVER_FADE_SQM = 22f;

    public boolean coverIn;    // inside a covered zone
    public int openTileX = Integer.MIN_VALUE, openTileY; // last open-ground tile underfoot: the door step anchors the entry
    public int coverEntryX, coverEntryY; // tile where the covered zone was entered
    public int coverFloor = Integer.MIN_VALUE; // Integer.MIN_VALUE = no cover event yet
    /**
     * 0..1 nearness to the cover entry, also passed to AmbientSound and EnvOverride each frame; 1
     * whenever the player is not covered.
     */
    public float coverNear = 1f;

    /** The ray handler's current blocker world (a floor's world or noBlockers). */
    public World lightWorld;
    /**
     * Empty zero-gravity World the ray handler falls back to when a floor has no blockers; created
     * lazily, disposed in dispose.
     */
    public World noBlockers;

    public SpellLights spellLights;
    private PointLight fxLight;          // ParticleEngine25D.current mirrored as a point light
    private final Color fxLightColor = new Color();

    /** Offscreen target the world renders into; an FBO failure falls back to direct rendering. */
    public final WorldTarget worldTarget = new WorldTarget();
    /** Full-frame composite pass: ambient grade, death grey and colourblind filter. */
    public final ColorGrade colorGrade = new ColorGrade();
    public int configColorblind = 0;                   // modo de daltonismo repassado a ColorGrade.applyColorblind
    /** true enquanto o mundo vai no FBO: as luzes são preparadas antes (prepareLights) e desenhadas depois (renderLights). */
    public boolean worldTargetActive, lightsPrepared;
    /** true once presentWorld drew the frame. */
    public boolean worldPresented;
    public boolean worldTargetLinear; // present do FBO menor precisa de filtro linear

    // World target size, recomputed each frame by worldTargetWanted.
    public int worldTargetW, worldTargetH;
    // Strings do meter de rede em cache, refeitas só quando o valor muda.
    private final UiText.Slot netMsText = new UiText.Slot();
    private final UiText.Slot netFpsText = new UiText.Slot();
    /**
     * Reused layout for measuring netLine text widths without allocating per frame.
     */
    private final GlyphLayout netLayout = new GlyphLayout();

    // In pixel mode the world layer renders in pixel-snapped logical space (zoom 1, camera floored).
    // beginPixelCamera saves the camera and swaps in that view; endPixelCamera restores it for the
    // HUD. Read by presentWorld to draw the target back.
    public boolean pixelCamOn;
    public float pixelSavedX, pixelSavedY, pixelSavedVW, pixelSavedVH, pixelSavedZoom;
    public float pixelRealLeft, pixelRealBottom; // true bottom-left of the real view (draw anchor)
    public float pixelLeft, pixelBottom;         // floored, padded render-view bottom-left
    public float pixelVisW, pixelVisH;           // true view size

    /** Advances vegetation, weather, fauna, colour grade and ambient sound around the camera. */
    public void updateWorldLife(float delta) {
        // Nothing runs until a camera and at least one map exist. WorldLife is created on the
        // first call and receives whatever rayHandler holds at that moment.
        if (screen.camera == null || screen.maps.isEmpty()) return;
        if (worldLife == null) worldLife = new WorldLife(lifeSource, rayHandler);

        // Vegetation sway follows the global wind.
        VegetationRenderer.advance(delta, WeatherState.windKmh);
        // Half the visible world size: a 1280-wide viewport at zoom 0.5 gives halfW 320, so the
        // camera rectangle passed below spans 640 units.
        float halfW = screen.camera.viewportWidth * screen.camera.zoom / 2f, halfH = screen.camera.viewportHeight * screen.camera.zoom / 2f;
        boolean indoor = playerIndoors() || playerInCoveredZone(); // under a roof or in a covered zone: no weather
        // indoorAuto records the detected value even while a dev override replaces it;
        // EnvOverride.indoor below 0 leaves detection in charge, 1 forces indoor and any other
        // value outdoor.
        EnvOverride.indoorAuto = indoor; // what live play would do without the override
        int indoorOv = EnvOverride.indoor;
        if (indoorOv >= 0) indoor = indoorOv == 1; // dev override wins
        worldLife.setIndoor(indoor);
        // Underground always counts as covered, so cover nearness also tracks the entrance tile
        // there.
        updateCoverEntry(indoor || screen.playerFloor() < 0);
        worldLife.update(delta, biome, screen.playerFloor() < 0, dayDark, dayNight, screen.camera.position.x - halfW, screen.camera.position.y - halfH, screen.camera.position.x + halfW, screen.camera.position.y + halfH);
        colorGrade.update(delta, biome, screen.playerFloor() < 0, worldLife.effectiveWeather());
        // Fauna by time of day (0 day, 1 low sun, 2 night) and bad weather.
        int timeSlot = dayNight > 0.5f ? 2 : daySunAlt < 12f ? 1 : 0;
        int wxState = WeatherState.state;
        // Weather states 3, 4 and 5 count as bad weather for fauna.
        boolean bad = wxState == 3 || wxState == 4 || wxState == 5;
        fauna.update(delta, faunaHabitat, timeSlot, bad, screen.playerFloor() < 0, WeatherState.windDirX, screen.camera.position.x - halfW, screen.camera.position.y - halfH, screen.camera.position.x + halfW, screen.camera.position.y + halfH, screen.visualX, screen.visualY);

        // Ambient soundscape: shelter, cover proximity, rain, water and fire nearby, thunder.
        if (ambientSound == null) ambientSound = new AmbientSound();
        EnvOverride.shelter = worldLife.shelter();
        EnvOverride.coverNear = coverNear;
        ambientSound.setShelter(worldLife.shelter());
        ambientSound.setCoverNear(coverNear);
        ambientSound.setRainRamp(worldLife.rainRamp());
        // Muted forces volume 0; otherwise configAmbientVol is divided by 4, so a setting of 4
        // gives 1.0 and 2 gives 0.5.
        float ambientVol = screen.game.prefs.getBoolean("muted", false) ? 0f : screen.configAmbientVol / 4f;
        // Water and fire distances are measured from the player's visual position, not the camera
        // centre.
        ambientSound.update(delta, ambientVol, biome, screen.playerFloor() < 0, dayNight, worldLife.effectiveWeather(), WeatherState.windKmh, worldLife.nearest(TileKind.WATER, screen.visualX, screen.visualY), worldLife.nearestFire(screen.visualX, screen.visualY), worldLife.takeThunder());
    }

    public void updateBiome(float delta) {
        // Counts down by delta and reclassifies only once the timer reaches zero with maps loaded
        // and a character present; the timer then restarts at 0.5 s.
        biomeT -= delta;
        if (biomeT > 0f || screen.maps.isEmpty() || screen.charInfo == null) return;
        biomeT = 0.5f; // reclassifica a cada 0,5 s
        // Tira da cache os scans de mapas que já saíram.
        screen.mapScans.keySet().removeIf(m -> !screen.maps.contains(m, true));
        Biome measured = computeBiome();
        // biomeAuto always holds the measured biome, even while EnvOverride.biome replaces it for
        // play.
        Biome b = EnvOverride.biomeAuto = measured;
        if (EnvOverride.biome != null) b = EnvOverride.biome; // dev override wins while set
        // Every change is logged; the status message only appears with worldDebug on.
        if (b != biome) { biome = b; DevLog.log("[MUNDO] Região: " + biome); if (worldDebug) screen.showStatus("Região: " + biome, Color.WHITE); }
    }

    /** Whether a VegetationRenderer map on the player's (surface) floor reports the player's tile as indoors. */
    public boolean playerIndoors() {
        // Underground returns false. The loop stops at the shorter of maps and mapRenderers, and
        // the tile centre is converted into each map's local space before asking indoorAt.
        int f = screen.playerFloor();
        if (f < 0 || screen.charInfo == null) return false;
        float px = screen.playerTileX() * 24f + 12f, py = screen.playerTileY() * 24f + 12f;
        for (int i = 0; i < screen.maps.size && i < screen.mapRenderers.size; i++) {
            if (screen.mapFloor(i) != f) continue;
            Object r = screen.mapRenderers.get(i);
            if (r instanceof VegetationRenderer && ((VegetationRenderer) r).indoorAt(px - screen.mapOffsetX.get(i), py - screen.mapOffsetY.get(i))) return true;
        }
        return false;
    }

    /** Whether a map scan on the player's (surface) floor marks the player's tile as a covered zone. */
    public boolean playerInCoveredZone() {
        // Underground returns false here; updateWorldLife counts underground as covered
        // separately. The first same-floor map that marks the tile as covered decides.
        int floor = screen.playerFloor();
        if (floor < 0 || screen.charInfo == null) return false;
        float px = screen.playerTileX() * 24f + 12f;
        float py = screen.playerTileY() * 24f + 12f;
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) == floor && screen.scanOf(i).coveredAt(px - screen.mapOffsetX.get(i), py - screen.mapOffsetY.get(i))) return true;
        }
        return false;
    }

    /** Tracks where the player entered cover and updates coverNear: 1 at the entry, fading with
     *  distance from it (smoothstep), divided by the depth on floors below -1; 1 when not covered. */
    public void updateCoverEntry(boolean covered) {
        int px = screen.playerTileX(), py = screen.playerTileY(), floor = screen.playerFloor();
        // Each uncovered frame stores the current tile and floor as the last open ground, which
        // lets a later entry be anchored at the doorway.
        if (!covered) { coverIn = false; coverFloor = floor;
        openTileX = px; openTileY = py; coverNear = 1f; return; }
        // A new entry is chosen when cover starts or when the floor changes while covered; staying
        // covered on one floor keeps the entry.
        if (!coverIn || floor != coverFloor) {
            // A step of up to 3 tiles from the last open tile reuses it as the entry; otherwise the current tile is the entry.
            boolean step = !coverIn && floor == coverFloor && openTileX != Integer.MIN_VALUE
                    && Math.abs(px - openTileX) + Math.abs(py - openTileY) <= 3;
            // Worked example: open at (10,5) then covered at (11,7) is a Manhattan step of 3, so
            // (10,5) is the entry; covered first at (14,5) is a step of 4 and (14,5) is the entry.
            // A floor change while covered never reuses the open tile.
            coverEntryX = step ? openTileX : px; coverEntryY = step ? openTileY : py;
            coverIn = true; coverFloor = floor;
        }
        // Straight-line distance in tiles: 11 tiles from the entry gives t = 1 - 11/22 = 0.5,
        // which smoothstep leaves at 0.5; 22 or more tiles gives 0.
        float t = Juice.clamp01(1f - (float) Math.hypot(px - coverEntryX, py - coverEntryY) / COVER_FADE_SQM);
        t = t * t * (3f - 2f * t); // smoothstep
        // Below floor -1 the value is divided by the depth, so t = 0.5 gives 0.25 on floor -2 and
        // about 0.167 on floor -3; floors 0 and -1 keep t.
        coverNear = floor < -1 ? t / -floor : t;
    }

    /** The biome at the player: UNDERGROUND below the surface, CITY on safe-zone tiles, a zone the
     *  map labels, else classified from the tile mix around the player (snow/ice, sand, trees). */
    public Biome computeBiome() {
        // Checks run in priority order, so a safe-zone tile is CITY even inside a labelled zone.
        int floor = screen.playerFloor();
        if (floor < 0) return Biome.UNDERGROUND;
        int tx = screen.playerTileX(), ty = screen.playerTileY();
        if (screen.isSafeZoneTile(tx, ty)) return Biome.CITY;
        // A zone the map explicitly labels decides the biome.
        float zx = tx * 24f + 12f, zy = ty * 24f + 12f;
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != floor) continue;
            Biome z = screen.scanOf(i).zoneAt(zx - screen.mapOffsetX.get(i), zy - screen.mapOffsetY.get(i));
            if (z != null) return z;
        }
        // The radius-12 square holds 25 x 25 = 625 tiles, so n always ends equal to span2.
        final int span = BIOME_RADIUS, span2 = (2 * span + 1) * (2 * span + 1);
        int snow = 0, desert = 0, trees = 0, n = 0;
        for (int dy = -span; dy <= span; dy++) for (int dx = -span; dx <= span; dx++) {
            int k = screen.kindMaskAt(tx + dx, ty + dy);
            n++;
            if ((k & (TileKind.SNOW.bit | TileKind.ICE.bit)) != 0) snow++;
            if ((k & TileKind.SAND.bit) != 0) desert++;
            if ((k & TileKind.TREE.bit) != 0) trees++;
        }
        // Thresholds: 25% snow/ice, 30% sand, 18% trees.
        if (snow * 4 >= n) return Biome.SNOW;
        if (desert * 10 >= n * 3) return Biome.DESERT;
        if (trees * 100 >= span2 * 18) return Biome.FOREST;
        return Biome.FIELD;
    }

    /** Whether this frame renders the world into the target, sizing it. Off for the legacy world,
     *  after an FBO failure, or while the back buffer has no size. In pixel mode the target is the
     *  camera view (ceiled, plus a 2 px margin); otherwise the back buffer times the resolution scale. */
    public boolean worldTargetWanted() {
        if (legacyWorld || worldTarget.failed()) return false;
        int bufW = Gdx.graphics.getBackBufferWidth(), bufH = Gdx.graphics.getBackBufferHeight();
        if (bufW <= 0 || bufH <= 0) return false;
        if (WorldResolution.pixel()) {
            float vw = screen.camera.viewportWidth * screen.camera.zoom, vh = screen.camera.viewportHeight * screen.camera.zoom;
            if (vw <= 0f || vh <= 0f) return false;
            // Worked example: a visible width of 480.3 units gives ceil 481 plus 2, a 483-wide
            // target; with beginPixelCamera's one-unit pad it covers the real view on both sides.
            worldTargetW = MathUtils.ceil(vw) + 2; worldTargetH = MathUtils.ceil(vh) + 2;
            worldTargetLinear = false; // pixel mode: NEAREST puro
        } else {
            float scale = WorldResolution.scale();
            // Worked example: a 1920 x 1080 back buffer at scale 0.5 gives a 960 x 540 target; the
            // floor of 16 keeps tiny scales or buffers usable.
            worldTargetW = Math.max(16, Math.round(bufW * scale));
            worldTargetH = Math.max(16, Math.round(bufH * scale));
            worldTargetLinear = scale < 0.999f; // filtro linear só quando há redução de fato
        }
        return true;
    }

    /** Pixel-snaps the camera for the world pass: zoom 1 over the view anchored to integer
     *  positions, sized to the world target. */
    public void beginPixelCamera() {
        float vw = screen.camera.viewportWidth * screen.camera.zoom, vh = screen.camera.viewportHeight * screen.camera.zoom;
        pixelVisW = vw; pixelVisH = vh;
        pixelRealLeft = screen.camera.position.x - vw / 2f;
        pixelRealBottom = screen.camera.position.y - vh / 2f;
        // Render view: the snapped bottom-left minus one logical pixel of padding.
        pixelLeft = MathUtils.floor(pixelRealLeft) - 1f;
        pixelBottom = MathUtils.floor(pixelRealBottom) - 1f;
        // The real camera is saved so endPixelCamera restores it exactly; until then every camera
        // user sees the snapped, zoom-1 view sized to the target.
        pixelSavedX = screen.camera.position.x; pixelSavedY = screen.camera.position.y;
        pixelSavedVW = screen.camera.viewportWidth; pixelSavedVH = screen.camera.viewportHeight;
        pixelSavedZoom = screen.camera.zoom;
        screen.camera.viewportWidth = worldTargetW; screen.camera.viewportHeight = worldTargetH;
        screen.camera.zoom = 1f;
        // Centring on the snapped rectangle puts the target's bottom-left on whole world units, so
        // each texel maps to one logical pixel.
        screen.camera.position.set(pixelLeft + worldTargetW / 2f, pixelBottom + worldTargetH / 2f, 0f);
        screen.camera.update();
        pixelCamOn = true;
    }

    public void endPixelCamera() {
        // Guarded by pixelCamOn, so it does nothing outside pixel mode and can be called
        // unconditionally after the target ends or is refused.
        if (!pixelCamOn) return;
        screen.camera.viewportWidth = pixelSavedVW; screen.camera.viewportHeight = pixelSavedVH;
        screen.camera.zoom = pixelSavedZoom; screen.camera.position.set(pixelSavedX, pixelSavedY, 0f);
        screen.camera.update();
        pixelCamOn = false;
    }

    /** Lets each VegetationRenderer map on the player's floor prepare its shadows in map-local camera space. */
    public void prepareShadows() {
        // For each matching map the camera is shifted by its offset, the renderer's view set and
        // shadows prepared, then the offset is added back, so the camera ends where it started.
        for (int i = 0; i < screen.maps.size; i++) {
            if (screen.mapFloor(i) != screen.playerFloor() || !(screen.mapRenderers.get(i) instanceof VegetationRenderer)) continue;
            float ox = screen.mapOffsetX.get(i), oy = screen.mapOffsetY.get(i);
            screen.camera.position.sub(ox, oy, 0f); screen.camera.update(); // map-local space
            VegetationRenderer r = (VegetationRenderer) screen.mapRenderers.get(i);
            r.setView(screen.camera); r.prepareShadows();
            screen.camera.position.add(ox, oy, 0f); screen.camera.update();
        }
    }

    /** Collects the lights that cast shadows this frame: the player light, spell lights, large active
     *  map lights near the player and WorldLife's lights (none at full daylight). */
    public void collectShadowLights() {
        // begin runs even when no lights follow, with darkness 0 in full daylight or with no ray
        // handler, and dayDark otherwise.
        ShadowLights.begin(rayHandler != null && !fullDaylight() ? dayDark : 0f);
        if (rayHandler == null || fullDaylight()) return;
        ShadowLights.add(playerLight, 34f);
        if (spellLights != null) spellLights.addShadowLights();
        for (int i = 0; i < overworldLights.size(); i++) {
            Light L = overworldLights.get(i);
            // Only lights of distance 70+ within 900 x 600 of the player.
            if (L.getDistance() >= 70f && L.isActive() && Math.abs(L.getX() - screen.visualX) < 900f
                    && Math.abs(L.getY() - screen.visualY) < 600f) {
                ShadowLights.add(L, 44f);
            }
        }
        if (worldLife != null) worldLife.addShadowLights();
    }

    /** Starts the world frame in the world target when wanted: snaps the camera in pixel mode,
     *  prepares shadows and lights, and restores the camera if the target refuses to begin. */
    public void beginWorldTarget() {
        // worldPresented is reset every frame, so it reads true only after this frame's
        // presentWorld.
        worldPresented = false;
        collectShadowLights();
        // When the target is not wanted, no camera snap, shadow preparation or light preparation
        // happens here, and lights are left to renderLights' direct path.
        boolean want = worldTargetWanted();
        if (want) {
            // The camera snaps first so shadows and lights are prepared from the snapped view.
            if (WorldResolution.pixel()) beginPixelCamera();
            prepareShadows(); prepareLights();
            // begin may still refuse; worldTargetActive then ends false and renderLights redoes
            // its own update with the default viewport.
            want = worldTarget.begin(worldTargetW, worldTargetH, worldTargetLinear);
            if (!want) endPixelCamera(); // FBO refused: restore the camera for the direct path
        }
        worldTargetActive = want;
    }

    /** Ends the world target, restores the camera and presents the frame. */
    public void endWorldTarget(float delta) {
        // Only acts after a successful beginWorldTarget; otherwise the frame was drawn directly
        // and nothing is presented.
        if (worldTargetActive) {
            worldTarget.end();
            endPixelCamera(); // restore the true camera before anything else draws
            worldTargetActive = false;
            presentWorld(delta);
        }
    }

    /** Draws the world target to the screen through the colour grade (with the death grey), then
     *  the world numbers in world space. */
    public void presentWorld(float delta) {
        // Outside pixel mode the target is stretched over the whole back buffer from (0, 0).
        int realW = Gdx.graphics.getBackBufferWidth(), realH = Gdx.graphics.getBackBufferHeight();
        float px = realW, py = realH, drawX = 0f, drawY = 0f;
        if (WorldResolution.pixel() && pixelVisW > 0f && pixelVisH > 0f) {
            // Pixel-snap present: the padded render is placed at its offset from the real view, in screen pixels.
            float sx = realW / pixelVisW, sy = realH / pixelVisH; // screen px per logical px
            // Worked example: a 1920-pixel buffer over a 480-unit view gives sx = 4; with the real
            // left at 100.3 the padded left is 99, so drawX = (99 - 100.3) * 4 = -5.2 and the
            // 483-wide target is drawn 1932 pixels wide.
            drawX = (pixelLeft - pixelRealLeft) * sx; // snapped origin sits left/below the real one
            drawY = (pixelBottom - pixelRealBottom) * sy;
            px = worldTargetW * sx; py = worldTargetH * sy;
        }
        // The ghost flag passed to present is true only after the initial world load, with
        // WorldLife built and the COLOR effect on.
        boolean ghost = screen.isInitialWorldLoaded && worldLife != null && Juice.on(Juice.Fx.COLOR);
        float ghostMix = 0f;
        if (screen.combatFx.deathFx > 0f && Juice.full(Juice.Fx.DEATH) && !screen.combatFx.greyFailed) {
            // deathFx is eased with outCubic; the grey is skipped when an earlier grey pass failed
            // or the DEATH effect is not at its full level.
            ghostMix = Juice.outCubic(screen.combatFx.deathFx);
        }
        boolean presented = colorGrade.present(screen.game.batch, worldTarget.region(), drawX, drawY, px, py, ghost, ghostMix);
        screen.combatFx.greyActive = ghostMix > 0f && presented; // grey only counts when the pass took effect
        worldPresented = true;
        // World numbers are drawn after presenting, in world space with the restored camera and
        // the HUD shader, so they are not scaled or graded with the world target.
        screen.game.batch.setProjectionMatrix(screen.camera.combined);
        screen.game.batch.setShader(screen.hudShader());
        screen.game.batch.begin();
        screen.drawWorldNumbers(delta);
        screen.game.batch.end();
    }

    /**
     * These draw into the caller's already begun batch and do not begin or end it themselves.
     */
    public void drawFaunaGround(SpriteBatch ground) { fauna.drawGround(ground); }

    public void drawWorldGround(SpriteBatch ground) { if (worldLife != null) worldLife.drawGround(ground); }

    public void drawFaunaAir(SpriteBatch air) { fauna.drawAir(air); }

    /** Draws the map's roaming and effect particles (surface floor only). */
    public void drawParticles(SpriteBatch ground, float delta) {
        // Roaming particles use additive blending so overlapping glows brighten; the normal alpha
        // blend is restored before the effects and stays set for the caller.
        ground.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); // blend aditivo
        for (RoamingParticle rp : roamingParticles) {
            // The floor check inside both loops stops updates as well as drawing off floor 0, so
            // particles and effects freeze in place until the player returns to the surface.
            if (screen.playerFloor() != 0) break;
            rp.update(delta);
            if (rp.texture != null) {
                float w = rp.texture.getWidth() * rp.scale;
                float h = rp.texture.getHeight() * rp.scale;
                ground.draw(rp.texture, rp.x - w / 2f, rp.y - h / 2f, w, h);
            }
        }
        ground.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        for (ParticleEffect pe : activeParticles) {
            if (screen.playerFloor() != 0) break;
            pe.update(delta);
            pe.draw(ground);
        }
    }

    public void drawAir(SpriteBatch air) { if (worldLife != null) worldLife.drawAir(air); }

    /** Draws WorldLife's and the fauna's after-light layers; skipped when neither has any. */
    public void drawAfterLight(SpriteBatch batch) {
        // Opens its own batch pass with the world camera and the default shader, so it runs
        // outside any other begin/end pair on that batch.
        boolean overhead = worldLife != null && worldLife.hasAfterLight();
        if (!overhead && !fauna.hasAfterLight()) return; // evita o flush sem necessidade
        batch.setProjectionMatrix(screen.camera.combined);
        batch.setShader(null);
        batch.begin();
        if (overhead) worldLife.drawAfterLight(batch);
        fauna.drawAfterLight(batch);
        batch.end();
    }

    /** HUD day clock beside the HUD zone: sky icon, 24h world time, time-of-day label and the network meter. */
    public void drawDayClock() {
        // Needs the character and both HUD textures, or nothing is drawn. The meter sits 8 units
        // right of HUD rect E_BARS with its top 2 units below that rect's top, 176 wide with ping and
        // fps text or 132 without.
        if (screen.charInfo == null || screen.whitePixel == null || screen.circleTex == null) return;
        float[] f = screen.hudLayout.rect(HudLayout.E_BARS);

        boolean showPingFps = screen.configShowFpsPing;
        float meterW = showPingFps ? 176f : 132f;
        float meterH = 34f;
        float meterX = f[0] + f[2] + 8f;
        float meterY = f[1] + f[3] - meterH - 2f;
        RavionHudArt.panel().setColor(Color.WHITE);
        RavionHudArt.panel().draw(screen.game.batch, meterX, meterY, meterW, meterH);
        if (showPingFps) {
            screen.game.batch.setColor(0.6f, 0.42f, 0.08f, 1f);
            // A 1-unit divider 104 units in separates the clock from the network meter, inset 7
            // units at top and bottom.
            screen.game.batch.draw(screen.whitePixel, meterX + NET_DIV_X, meterY + 7f, 1f, meterH - 14f);
        }

        // Sky icon: grey disc underground, sun with rays by day, crescent moon at night.
        float moonR = 7f;
        float iconCx = meterX + 18f;
        float iconCy = meterY + meterH / 2f;
        String skyName;
        boolean underground = (screen.playerFloor() < 0);
        if (underground) {
            screen.game.batch.setColor(0.55f, 0.55f, 0.58f, 1f);
            screen.game.batch.draw(screen.circleTex, iconCx - moonR, iconCy - moonR, moonR * 2f, moonR * 2f);
            skyName = T.t("world.underground");
        } else if (daySunAlt > -3f) {
            // Sol: disco mais claro acima de 3°.
            if (daySunAlt > 3f) screen.game.batch.setColor(1f, 0.84f, 0.37f, 1f);
            else screen.game.batch.setColor(1f, 0.69f, 0.4f, 1f);
            float sunR = moonR;
            screen.game.batch.draw(screen.circleTex, iconCx - sunR, iconCy - sunR, sunR * 2f, sunR * 2f);
            // Eight 2.4-unit ray dots at 45° steps, 10.5 units from the centre.
            for (int a = 0; a < 8; a++) {
                float ang = a * (float) Math.PI / 4f;
                float rr0 = sunR + 3.5f;
                screen.game.batch.draw(screen.whitePixel, iconCx + MathUtils.cos(ang) * rr0 - 1.2f, iconCy + MathUtils.sin(ang) * rr0 - 1.2f, 2.4f, 2.4f);
            }
            // The sun icon shows above -3°; its label reads day from 6° up, otherwise dawn or dusk
            // by isMorning.
            skyName = T.t(daySunAlt >= 6f ? "world.day" : isMorning() ? "world.dawn" : "world.dusk");
        } else {
            // Lua: disco claro com um disco escuro deslocado por cima.
            screen.game.batch.setColor(0.87f, 0.9f, 1f, 1f);
            float cr = moonR + 1f;
            screen.game.batch.draw(screen.circleTex, iconCx - cr, iconCy - cr, cr * 2f, cr * 2f);
            screen.game.batch.setColor(0.04f, 0.05f, 0.07f, 1f);
            // The dark disc's centre sits 3 right and 2 up from the lit one, leaving a crescent on
            // the lower left.
            screen.game.batch.draw(screen.circleTex, iconCx - 4f, iconCy - 5f, moonR * 2f, moonR * 2f);
            // Between -6° and -3° the moon shows but the label still reads dawn or dusk; below -6°
            // it reads night.
            skyName = T.t(daySunAlt >= -6f ? (isMorning() ? "world.dawn" : "world.dusk") : "world.night");
        }
        screen.game.batch.setColor(Color.WHITE);

        // 24h clock in the world clock's zone.
        int wallMin = WorldTime.minuteOfDay(WorldClock.zone());
        // Zero-padded hours and minutes: minute 545 of the day reads 09:05.
        screen.uiText((wallMin / 60 < 10 ? "0" : "") + wallMin / 60 + ":" + (wallMin % 60 < 10 ? "0" : "") + wallMin % 60, meterX + 36f, meterY + 34f - 3f, 15f, 64f, MainGameScreen.UI_GOLD, 1f);
        // Upper-casing with Locale.ROOT keeps the label independent of the device language.
        screen.uiText(skyName.toUpperCase(Locale.ROOT), meterX + 36f, meterY + 34f - 18f, 10f, 64f, MainGameScreen.UI_MUTED, 1f);

        drawNetSignal(meterX, meterY, meterW, meterH, showPingFps);

    }

    // === Network meter: four bars by ping (red → green; a pulsing red bar when offline or bad),
    // plus ping/fps text right of the divider when enabled ===

    public void drawNetSignal(float dx, float dy, float dw, float dh, boolean showPing) {
        // A null client counts as offline; offline reports ping 0 and level 0.
        boolean offline = screen.game.client == null || !screen.game.client.isConnected();
        int ping = offline ? 0 : screen.game.client.getReturnTripTime();
        // Worked example: 45 ms is level 4, 90 ms level 3, 150 ms level 2, and 200 ms or more
        // level 1.
        int level = offline ? 0 : ping < NET_GOOD ? 4 : ping < NET_OK ? 3 : ping < NET_BAD ? 2 : 1;
        float midY = dy + dh / 2f;
        float barX = showPing ? dx + NET_DIV_X + NET_BARS_PAD : dx + dw - 26f;
        float barY = midY - NET_LINE;
        // Levels 1 and 0 pulse the alpha between 0.1 and 1.0 at 6 radians per second, about once a
        // second; higher levels stay opaque.
        float pulse = level <= 1 ? 0.55f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 1000.0 * 6.0) : 1f;
        for (int i = 0; i < 4; i++) {
            // Bars rise 4, 7, 10 and 13 units tall, 3 wide on a 5-unit pitch, so the four span 18
            // units.
            float h = 4f + i * 3f;
            boolean on = i < level || (offline && i == 0); // offline keeps the first bar lit
            // Every lit bar takes the colour of the current level, not of its own position;
            // offline uses NET_COLORS[0].
            Color c = NET_COLORS[level];
            if (on) screen.game.batch.setColor(c.r, c.g, c.b, pulse);
            else screen.game.batch.setColor(1f, 1f, 1f, 0.18f);
            screen.game.batch.draw(screen.whitePixel, barX + i * 5f, barY, 3f, h);
        }
        screen.game.batch.setColor(Color.WHITE);

        if (!showPing) return;
        // Offline is keyed as -1, apart from any real ping, so the text switches to dashes as soon
        // as the connection drops.
        if (netMsText.stale(offline ? -1L : ping)) netMsText.text = offline ? "-- ms" : ping + " ms";
        int fps = Gdx.graphics.getFramesPerSecond();
        if (netFpsText.stale(fps)) netFpsText.text = fps + " fps";
        // Text right-aligned to the meter edge, limited to the space after the bars (18 px) and a 5 px gap.
        float rightX = dx + dw - NET_TEXT_PAD;
        float textW = rightX - (barX + 18f + 5f);
        // The ping line sits above centre and the fps line at barY, each fitted by uiFit to the
        // width left after the bars; offline ping text takes the offline bar colour.
        netLine(netMsText.text, rightX, midY + NET_LINE, textW, offline ? NET_COLORS[0] : NET_TEXT);
        netLine(netFpsText.text, rightX, barY, textW, NET_TEXT);
    }

    private static final float NET_DIV_X = 104f, NET_BARS_PAD = 8f, NET_TEXT_PAD = 9f, NET_LINE = 6.5f;
    /**
     * Ping thresholds in milliseconds for levels 4, 3 and 2; anything at or above NET_BAD is level
     * 1.
     */
    private static final int NET_GOOD = 60, NET_OK = 120, NET_BAD = 200;
    // Bar color by level: 0 offline, 1 bad .. 4 good.
    private static final Color[] NET_COLORS = {Color.valueOf("e04848ff"), Color.valueOf("e04848ff"),
            Color.valueOf("f08a2cff"), Color.valueOf("e8c547ff"), Color.valueOf("5fd068ff")};
    private static final Color NET_TEXT = Color.valueOf("c9ced6ff");

    /**
     * Fits the font to size 10 within maxW, then right-aligns by subtracting the laid-out width
     * from rightX and centres the text vertically on centerY.
     */
    private void netLine(String s, float rightX, float centerY, float maxW, Color c) {
        BitmapFont f = UISkin.getSkin().getFont("menu-font");
        screen.uiFit(f, s, 10f, maxW);
        netLayout.setText(f, s);
        screen.drawShadowText(f, s, rightX - netLayout.width, centerY + netLayout.height / 2f, c, 1f);
    }

    // === World debug overlay: tints each visible tile by its first kind in DEBUG_ORDER ===

    public void drawWorldDebug() {
        // Visits every 24-unit tile the view touches, partly visible edge tiles included, skips
        // tiles with an empty kind mask, and draws into the caller's open batch.
        if (!worldDebug || screen.camera == null) return;
        float viewW = screen.camera.viewportWidth * screen.camera.zoom, viewH = screen.camera.viewportHeight * screen.camera.zoom;
        int cxMin = (int) Math.floor((screen.camera.position.x - viewW / 2f) / 24f);
        int cxMax = (int) Math.floor((screen.camera.position.x + viewW / 2f) / 24f);
        int cyMin = (int) Math.floor((screen.camera.position.y - viewH / 2f) / 24f);
        int cyMax = (int) Math.floor((screen.camera.position.y + viewH / 2f) / 24f);
        for (int cy = cyMin; cy <= cyMax; cy++) for (int cx = cxMin; cx <= cxMax; cx++) {
            int mask = screen.kindMaskAt(cx, cy);
            if (mask == 0) continue;
            // Only the first kind found in DEBUG_ORDER colours a tile, so a tile that is both
            // water and grass shows as water; squares are 20 units, inset 2, at 0.38 alpha.
            for (int i = 0; i < DEBUG_ORDER.length; i++)
                if ((DEBUG_ORDER[i].bit & mask) != 0) { Color col = DEBUG_COLORS[i]; screen.game.batch.setColor(col.r, col.g, col.b, 0.38f); screen.game.batch.draw(screen.whitePixel, cx * 24f + 2f, cy * 24f + 2f, 20f, 20f); break; }
        }
        screen.game.batch.setColor(Color.WHITE);
    }

    /**
     * DEBUG_ORDER and DEBUG_COLORS are paired by index and must stay the same length.
     */
    private static final TileKind[] DEBUG_ORDER = {TileKind.FIRE, TileKind.LAMP, TileKind.WATER, TileKind.ICE, TileKind.TREE, TileKind.BUSH, TileKind.FLOWER, TileKind.ROCK, TileKind.SNOW, TileKind.SAND, TileKind.DIRT, TileKind.GRASS};
    private static final Color[] DEBUG_COLORS = {Color.valueOf("ff7a1a"), Color.valueOf("ffd84a"), Color.valueOf("2f7bff"), Color.valueOf("8fe8ff"), Color.valueOf("0f6b2a"), Color.valueOf("6bdc5a"), Color.valueOf("ff6fb5"), Color.valueOf("8a8a8a"), Color.valueOf("ffffff"), Color.valueOf("f0d29a"), Color.valueOf("7a5a2e"), Color.valueOf("3fa84a")};

    /**
     * Thin pass-through to colorGrade, drawing with the caller's UI batch.
     */
    public void applyGrade(SpriteBatch ui) {
        colorGrade.applyGrade(ui);
    }

    /** Applies the colourblind filter for the configured mode. */
    public void applyColorblind(SpriteBatch ui) {
        colorGrade.applyColorblind(ui, configColorblind);
    }

    /**
     * Fields that may never have been built are null-checked and nulled, so a repeated call skips
     * them; failures while disposing ambient sound or particle effects are ignored so the rest is
     * still released. The light lists are only cleared, after the ray handler their lights were
     * created on has been disposed.
     */
    public void dispose() {
        colorGrade.dispose();
        worldTarget.dispose();
        if (worldLife != null) { worldLife.dispose(); worldLife = null; }
        if (ambientSound != null) { try { ambientSound.dispose(); } catch (Exception e) {} ambientSound = null; }
        if (rayHandler != null) { rayHandler.dispose(); rayHandler = null; }
        if (noBlockers != null) { noBlockers.dispose(); noBlockers = null; }
        for (ParticleEffect pe : activeParticles) { try { pe.dispose(); } catch (Exception e) {} }
        activeParticles.clear();
        for (RoamingParticle rp : roamingParticles) { if (rp.texture != null) rp.texture.dispose(); }
        roamingParticles.clear();
        overworldLights.clear();
    }

    /**
     * A textured mote that wanders inside its rectangle and drags its PointLight along. It starts
     * at a uniformly random point in the area, and about 70% of particles pulse in size and light
     * distance.
     */
    public static class RoamingParticle {
        public float x, y, speed, pulseTime;
        public float minX, maxX, minY, maxY;
        public PointLight light;
        public Texture texture;
        public float baseScale, scale, baseDist;
        public boolean isPulsing;
        public float angle; // direction angle in degrees

        public RoamingParticle(float minX, float minY, float maxX, float maxY, PointLight pl, Texture tex, float speed) {
            this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY;
            this.x = minX + (float)Math.random() * (maxX - minX);
            this.y = minY + (float)Math.random() * (maxY - minY);
            this.light = pl;
            this.texture = tex;
            this.baseScale = 1f;
            this.scale = 1f;

            // A speed of 0 or below picks 15 to 35 units per second.
            if (speed > 0) this.speed = speed;
            else this.speed = 15f + (float)Math.random() * 20f;

            // baseDist is the light's distance at creation, the reference the pulse scales from;
            // 50 is used when there is no light.
            this.baseDist = pl != null ? pl.getDistance() : 50f;
            // A random phase of up to 10 radians keeps particles loaded together from pulsing in
            // step.
            this.pulseTime = (float)Math.random() * 10f;
            this.isPulsing = Math.random() > 0.3;

            this.angle = (float)Math.random() * 360f;
        }

        public void update(float delta) {
            // The heading drifts by up to ±2.5° per call, so the drift rate depends on frame rate
            // rather than elapsed time.
            angle += (float)(Math.random() - 0.5) * 5f; // gira suavemente
            float nextX = x + (float)Math.cos(Math.toRadians(angle)) * speed * delta;
            float nextY = y + (float)Math.sin(Math.toRadians(angle)) * speed * delta;

            // A step that would leave the area reverses the heading and keeps the particle where
            // it is this frame, so it never leaves its rectangle.
            if (nextX < minX || nextX > maxX || nextY < minY || nextY > maxY) {
                angle += 180f; // bounce back
            } else {
                x = nextX;
                y = nextY;
            }

            if (isPulsing) {
                // At 0.62831855 radians per second, and with sin² repeating every π, one pulse
                // lasts about 5 seconds, growing the scale up to 1.6 times and the light distance
                // up to 1.3 times base.
                pulseTime += delta * 0.62831855f;
                float pulse = (float)Math.pow(Math.sin(pulseTime), 2.0);
                scale = baseScale * (1f + pulse * 0.6f);
                if (light != null) light.setDistance(baseDist * (1f + pulse * 0.3f));
            }
            if (light != null) light.setPosition(x, y);
        }
    }

}
