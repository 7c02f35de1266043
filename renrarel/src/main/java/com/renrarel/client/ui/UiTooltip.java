package com.renrarel.client.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Balão de dica com fundo sólido discreto.
 *
 * <ul>
 *   <li><b>Desktop</b>: aparece após ~0,4 s de hover com o cursor sobre o
 *       alvo e some ao sair do alvo (também ao clicar).</li>
 *   <li><b>Touch</b> (sem hover): aparece ao segurar (long-press) e some
 *       sozinho ~1,5 s após soltar.</li>
 * </ul>
 *
 * <p>A dica <b>nunca rouba o clique</b>: é {@link Touchable#disabled} e a
 * presença do {@code InputListener} de hover não tira os eventos do alvo.
 * Cada {@link com.badlogic.gdx.scenes.scene2d.Stage} tem a sua dica
 * ({@link #of}); uma HUD pode reaproveitar a dica do stage via {@link Hud}.
 */
public final class UiTooltip extends Table {
	/** Atraso até a dica aparecer no hover. */
	public static final float DELAY = 0.4f;
	/** Tempo que o balão de long-press permanece na tela após soltar. */
	public static final float TOUCH_HIDE = 1.5f;
	/** Distância do balão à âncora, em unidades do stage. */
	public static final float GAP = 6f;
	/**
	 * Upper bound for the whole balloon, padding included; with 12 px padding on each side, text
	 * wraps at 256 px.
	 */
	public static final float MAX_W = 280f;

	private static final Map<Stage, UiTooltip> BY_STAGE = new WeakHashMap<>();

	private final UiLabel text;
	private final Cell<UiLabel> textCell;

	/**
	 * Each stage gets its own instance through of(); it starts hidden and never takes touches, so
	 * clicks pass through to what lies below.
	 */
	private UiTooltip() {
		setName("dica");
		setTouchable(Touchable.disabled);
		setBackground(UiDrawables.solid(0.04f, 0.06f, 0.10f, 0.94f));
		pad(8f).padLeft(12f).padRight(12f);
		this.text = new UiLabel("", 12f, UiTokens.TEXT).wrapped();
		this.text.setName("dica-texto");
		this.textCell = add(text);
		setVisible(false);
	}

	/** Dica associada ao stage (uma por stage, criada sob demanda). */
	public static UiTooltip of(Stage stage) {
		// One tooltip per stage, created on first use.
		return BY_STAGE.computeIfAbsent(stage, s -> new UiTooltip());
	}

	/**
	 * Mostra a dica logo acima (ou abaixo, se faltar espaço) da âncora,
	 * centralizada e grudada dentro da área visível.
	 */
	public void show(Stage stage, String msg, Rectangle anchor) {
		// A null or empty message hides the balloon instead of showing an empty box.
		if (msg == null || msg.isEmpty()) { hide(); return; }
		// Wrapping is turned off so getPrefWidth gives the single-line width. Wrapping is then
		// turned back on with the cell fixed to w, so short text fits tightly and long text wraps:
		// natural 100 gives w 101, natural 400 gives 256.
		text.setWrap(false);
		text.setText(msg);                       // mede a largura em linha única
		float natural = text.getPrefWidth();
		float contentMax = MAX_W - getPadLeft() - getPadRight();
		// +1 px de folga sobre a largura natural
		float w = Math.min(contentMax, natural + 1f);
		text.setWrap(true);
		textCell.width(w);
		// The cell width changed after the last layout, so the hierarchy is invalidated before
		// pack recomputes the size.
		invalidateHierarchy();
		pack();

		Rectangle area = UiArea.visible(stage.getViewport(), new Rectangle());
		Vector2 pos = place(getWidth(), getHeight(), anchor, area, new Vector2());
		setPosition(pos.x, pos.y);
		// Added only when not already on this stage, so repeated shows do not re-add it.
		if (getStage() != stage) stage.addActor(this);
		// Brought to the front on every show so actors added after it do not cover it.
		toFront();
		// Cancels any touch fade-out still running. Alpha is reset because that fade leaves it at
		// 0.
		clearActions();
		setVisible(true);
		getColor().a = 1f;
	}

	/** Esconde imediatamente. */
	public void hide() {
		// Also drops a pending fade so it cannot act on a later show.
		clearActions();
		setVisible(false);
	}

	/** Mensagem atualmente exibida, ou {@code null} se escondida. */
	public String message() {
		return isVisible() ? text.getText().toString() : null;
	}

	/**
	 * Posição pura do balão: centralizado acima da âncora com {@link #GAP}
	 * de folga; se não couber em cima, vai para baixo; depois é mantido
	 * dentro de {@code area}.
	 */
	public static Vector2 place(float tw, float th, Rectangle anchor, Rectangle area, Vector2 out) {
		// Example: anchor (100,50,40,20), balloon 80x30, area 800x480 at the origin gives x=80,
		// y=76. With anchor y=440, y=466 overflows the top (466+30>480), so the balloon flips to
		// 404.
		float x = anchor.x + anchor.width / 2f - tw / 2f;
		float y = anchor.y + anchor.height + GAP;
		if (y + th > area.y + area.height) y = anchor.y - GAP - th;   // flip pra baixo
		// When the balloon is wider than the area, max wins and the left edge sits at area.x.
		x = Math.max(area.x, Math.min(x, area.x + area.width - tw));
		y = Math.max(area.y, Math.min(y, area.y + area.height - th));
		return out.set(x, y);
	}

	/**
	 * Associa dica (com hover) e long-press a {@code widget}. O listener de
	 * hover ouve mas NÃO consome o evento — clique e drag seguem normais.
	 *
	 * @return o próprio {@code widget} (para encadear em montagem)
	 */
	public static <T extends Actor> T attach(T widget, String message) {
		widget.addListener(new InputListener() {
			private Action pending;

			@Override public void enter(InputEvent event, float x, float y, int pointer, Actor from) {
				// Mouse movement arrives with pointer -1; touch pointers are left to the
				// long-press listener.
				if (pointer != -1) return;                 // só mouse (touch usa long-press)
				// Moving from a child of the widget onto the widget is not a new entry, so the
				// delay is not restarted.
				if (from != null && from.isDescendantOf(widget)) return; // ainda sobre o próprio widget
				cancel();
				SequenceAction a = Actions.sequence(
					Actions.delay(DELAY),
					Actions.run(() -> {
						// The stage is read when the delay ends because the widget may have been
						// removed in the meantime.
						Stage stage = widget.getStage();
						if (stage != null) of(stage).show(stage, message, stageBounds(widget));
					}));
				pending = a;
				// The delay runs as an action on the widget, so it advances only while the widget
				// is on a stage.
				widget.addAction(a);
			}

			@Override public void exit(InputEvent event, float x, float y, int pointer, Actor to) {
				if (pointer != -1) return;
				if (to != null && to.isDescendantOf(widget)) return; // ainda sobre o próprio widget
				cancel();
				hideFor(widget);
			}

			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// no desktop, clicar cancela a dica pendente e esconde a visível
				if (Gdx.app == null || Gdx.app.getType() == Application.ApplicationType.Desktop) {
					cancel();
					hideFor(widget);
				}
				return false; // nunca consome
			}

			private void cancel() {
				if (pending != null) widget.removeAction(pending);
				pending = null;
			}
		});
		widget.addListener(new ActorGestureListener() {
			@Override public boolean longPress(Actor actor, float x, float y) {
				Stage stage = widget.getStage();
				if (stage == null) return false;
				of(stage).show(stage, message, stageBounds(widget));
				// Returning true stops the press from also firing further gestures.
				return true;                              // evento consumido
			}

			@Override public void touchUp(InputEvent e, float x, float y, int pointer, int button) {
				// some sozinho após TOUCH_HIDE
				Stage stage = widget.getStage();
				if (stage == null) return;
				UiTooltip tip = of(stage);
				// Fades only a balloon that is already up; show() clears this sequence if the
				// balloon is shown again.
				if (tip.isVisible()) {
					tip.addAction(Actions.sequence(
						Actions.delay(TOUCH_HIDE), Actions.fadeOut(0.15f), Actions.visible(false)));
				}
			}
		});
		return widget;
	}

	private static void hideFor(Actor widget) {
		Stage stage = widget.getStage();
		if (stage != null) of(stage).hide();
	}

	/** Bounds do widget em coordenadas do stage. */
	public static Rectangle stageBounds(Actor a) {
		// Both corners are transformed, and min/abs keep width and height positive when the
		// transform mirrors an axis.
		Vector2 origin = a.localToStageCoordinates(new Vector2(0f, 0f));
		Vector2 far = a.localToStageCoordinates(new Vector2(a.getWidth(), a.getHeight()));
		return new Rectangle(Math.min(origin.x, far.x), Math.min(origin.y, far.y),
			Math.abs(far.x - origin.x), Math.abs(far.y - origin.y));
	}

	/**
	 * Controlador genérico "dica por alvo" para uma HUD: a cada frame
	 * reporta o alvo do cursor e a âncora; após {@link #DELAY} parado sobre o
	 * mesmo alvo, mostra; trocar de alvo reinicia o delay; sem alvo some.
	 */
	public static final class Hud {
		private final Stage stage;
		private String want;            // alvo sob o cursor neste frame
		private String shown;           // alvo atualmente na tela
		private final Rectangle anchor = new Rectangle();
		private float heldTime;
		private boolean requested;      // algum controle reportou este frame

		public Hud(Stage stage) {
			this.stage = stage;
		}

		/**
		 * Reporta o alvo sob o cursor neste frame (antes de {@link #update});
		 * frame sem nenhum reporte = sem alvo.
		 *
		 * @param target id estável do alvo, ou {@code null} (sem dica)
		 */
		public void request(String target, float anchorX, float anchorY, float anchorW, float anchorH) {
			// A null target still counts as a report for this frame but leaves the current target
			// and timer as they are.
			requested = true;
			if (target == null) return;
			// Reporting the same target frame after frame keeps heldTime growing.
			if (!target.equals(want)) {
				want = target;
				heldTime = 0f;          // alvo novo reinicia o delay
			}
			anchor.set(anchorX, anchorY, anchorW, anchorH);
		}

		/** Avança o controlador (chame UMA vez por frame, após os controles). */
		public void update(float dt) {
			UiTooltip tip = of(stage);
			// A frame with no report means no target: the timer resets and a visible balloon is
			// hidden.
			if (!requested) {
				want = null;
				heldTime = 0f;
				if (shown != null) { tip.hide(); shown = null; }
				return;
			}
			// Cleared so the next frame needs a fresh report.
			requested = false;
			if (shown != null && !shown.equals(want)) { tip.hide(); shown = null; }
			heldTime += dt;
			// The target id is itself the message shown. The want/shown check makes it show once
			// per target, not every frame.
			if (heldTime >= DELAY && want != null && !want.equals(shown)) {
				tip.show(stage, want, anchor);
				shown = want;
			}
		}

		/** Alvo atualmente exibido, ou {@code null}. */
		public String shown() {
			return shown;
		}
	}
}
