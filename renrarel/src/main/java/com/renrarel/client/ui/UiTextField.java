package com.renrarel.client.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.function.Function;

/**
 * Campo de texto do jogo: rótulo, campo e dica num componente só. A regra
 * fica visível sob o campo e toda mudança de texto passa por
 * {@link #revalidate()}: o validador, se houver, recebe o texto e devolve a
 * frase de erro que substitui a regra no lugar, em vermelho.
 */
public class UiTextField extends Table {

    private final TextField field;
    private final UiLabel hint;
    private final String rule;

    public static final float FIELD_H = 36f;
    private Function<String, String> validator;
    private String error;

    public UiTextField(String labelText, String hintText, String ruleText) {
        setName("campo");
        // A null rule becomes empty, which hides the hint until an error appears.
        this.rule = ruleText == null ? "" : ruleText;
        defaults().growX().left();
        if (labelText != null) {
            UiLabel l = new UiLabel(labelText, 12f, UiTokens.TEXT).ellipsis();
            l.setName("campo-rótulo");
            add(l).minWidth(0).padBottom(4f).row();
        }
        // The skin style is copied so replacing the background leaves the skin's shared "default"
        // style as it was.
        TextField.TextFieldStyle s = new TextField.TextFieldStyle(
                UISkin.getSkin().get("default", TextField.TextFieldStyle.class));
        s.background = RavionKitArt.inputDrawable(7f / 14f);
        s.background.setLeftWidth(12f);
        s.background.setRightWidth(12f);
        field = new TextField("", s);
        field.setName("campo-texto");
        if (hintText != null) field.setMessageText(hintText);
        // The listener fires only on typed keys. Programmatic text changes go through setText,
        // which revalidates itself.
        field.setTextFieldListener((tf, c) -> revalidate());
        add(field).height(Math.max(FIELD_H, UiTokens.touchMinNow())).row();
        hint = new UiLabel(rule, 11f, UiTokens.MUTED).wrapped();
        hint.setName("campo-dica");
        add(hint).padTop(4f);
        // sem regra, a dica fica oculta
        hint.setVisible(!rule.isEmpty());
    }

    public TextField field() { return field; }

    public String text() { return field.getText(); }

    /** Define o texto e revalida. */
    public UiTextField setText(String s) {
        field.setText(s);
        revalidate();
        return this;
    }

    /** Validador: recebe o texto e devolve a frase de erro, ou null. */
    public UiTextField validator(Function<String, String> v) {
        this.validator = v;
        // Validates at once so a field that already has text shows its error without waiting for a
        // keystroke.
        revalidate();
        return this;
    }

    public String error() { return error; }

    /** Mostra um erro vindo de fora do campo (ex.: do servidor). */
    public void showError(String message) {
        // This stays only until the next revalidate, from a keystroke or setText. A null message
        // brings the rule back.
        error = message;
        paint();
    }

    /** Reavalia o validador e repinta a dica. Texto em branco não tem erro.
     *  Público para o pai reavaliar regras que dependem de dados de fora. */
    public void revalidate() {
        String text = field.getText();
        // Blank or whitespace-only text never reaches the validator. It also clears any error,
        // including one from showError.
        error = validator != null && text != null && !text.trim().isEmpty()
                ? validator.apply(text) : null;
        paint();
    }

    private void paint() {
        boolean bad = error != null;
        hint.setText(bad ? error : rule);
        hint.setColor(bad ? UiTokens.RED : UiTokens.MUTED);
        hint.setVisible(bad || !rule.isEmpty());
        // The new text may wrap to a different number of lines, so the parents must lay out again.
        invalidateHierarchy();
    }

    /** O rótulo da dica (regra ou erro). */
    public UiLabel hintLabel() { return hint; }

    /** Alinhamento do texto do campo. Encadeável. */
    @Override
    public UiTextField align(int alignment) {
        // This overrides Table.align: it aligns the field's text, so the table's own alignment
        // cannot be set through this method.
        field.setAlignment(alignment);
        return this;
    }

}
