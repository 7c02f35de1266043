/*
 * Draws an analyzer window from the latest AnalyzerPacket received, in either a session tab or a
 * party tab. While the window is rendered, a 2-second countdown re-sends a GET request, so the
 * figures refresh with no input, and onPacket replaces the whole payload with each reply. Clicks
 * switch tabs, send a RESET request, or, in party view, pass through to the social UI's party
 * widget. Static helpers turn raw counters into per-hour rates, comma-grouped numbers and an
 * hh:mm:ss clock.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

/** Analyzer — painel com aba SESSÃO (ganhos/gastos, loot e kills) e aba PARTY (tabela com uma linha por membro). */
class AnalyzerPanel {
    /**
     * The owning screen; every draw call, hit test and outgoing request goes through it.
     */
    private final MainGameScreen s;
    /**
     * TOP is the panel's upper edge, and all rows are laid out downward from it.
     */
    private static final float X=40,Y=55,W=1200,H=480,TOP=Y+H;
    private static final float TAB_Y=TOP-44, TAB_W=220, TAB_H=30;
    private static final Color GOLD=MainGameScreen.UI_GOLD,MUTED=MainGameScreen.UI_MUTED;
    private static final Color GREEN=MainGameScreen.UI_GREEN,RED=MainGameScreen.UI_RED;
    /**
     * Indexed by vocationId. Slot 0 is blank, and renderParty adds no tag for ids outside 1..5.
     */
    private static final String[] VOC={"","Sorcerer","Druid","Paladin","Knight","Monk"};

    /**
     * data stays null until the first reply arrives. refresh holds the seconds left before the
     * next GET.
     */
    private NetworkHelper.AnalyzerPacket data; private boolean partyView; private float refresh;
    AnalyzerPanel(MainGameScreen s){this.s=s;}
    /** Não reseta o payload; apenas pede um refresh. */
    void onOpen(){request("GET");refresh=2f;}
    private void request(String action){NetworkHelper.AnalyzerRequestPacket p=new NetworkHelper.AnalyzerRequestPacket();p.action=action;s.sendToServer(p);}
    /**
     * Any other packet type returns false and leaves data untouched.
     */
    boolean onPacket(Object p){if(!(p instanceof NetworkHelper.AnalyzerPacket))return false;data=(NetworkHelper.AnalyzerPacket)p;return true;}

    void render(float dt){
        // Because onOpen resets refresh to 2, at about 60 frames per second the GET goes out
        // roughly every 120 frames.
        if((refresh-=dt)<=0f)onOpen();
        s.uiPanel(X,Y,W,H);
        s.uiTabButton(X+20,TAB_Y,TAB_W,TAB_H,T.t("analyzer.tab_session"),!partyView,12);
        s.uiTabButton(X+250,TAB_Y,TAB_W,TAB_H,T.t("analyzer.tab_party"),partyView,12);
        s.uiTabButton(X+1070,TAB_Y,110,TAB_H,T.t("analyzer.reset"),false,12);
        // Until the first reply arrives, only the tabs and a loading message are drawn.
        if(data==null){s.uiTextC(T.t("analyzer.loading"),640,295,14,300,MUTED,1);return;}
        if(partyView)renderParty(); else renderSession();
    }
    /** Aba sessão: ganhos/gastos/saldo por hora + kills da sessão. */
    private void renderSession(){
        // Balance is loot minus supplies. For example, 5000 loot and 1200 supplies give 3800,
        // shown in green; a negative balance is shown in red.
        NetworkHelper.AnalyzerPacket a=data; long loot=a.loot,sup=a.supplies,bal=loot-sup;
        row(T.t("analyzer.session"),time(a.seconds),X+30,X+300,TOP-74,Color.WHITE);
        row(T.t("analyzer.xp_gain"),num(a.xp),X+30,X+300,TOP-108,Color.WHITE);
        row("XP/h",num(perHour(a.xp,a.seconds)),X+30,X+300,TOP-142,GOLD);
        row(T.t("analyzer.loot"),num(loot),X+30,X+300,TOP-176,Color.WHITE);
        row(T.t("analyzer.supplies"),num(sup),X+30,X+300,TOP-210,Color.WHITE);
        row(T.t("analyzer.balance"),num(bal),X+30,X+300,TOP-244,bal>=0?GREEN:RED);
        row(T.t("analyzer.gold_h"),num(perHour(bal,a.seconds)),X+30,X+300,TOP-278,bal>=0?GREEN:RED);
        row(T.t("analyzer.damage"),num(a.damage),X+30,X+300,TOP-312,Color.WHITE);
        row(T.t("analyzer.damage_h"),num(perHour(a.damage,a.seconds)),X+30,X+300,TOP-346,Color.WHITE);
        // coluna direita: kills da sessão
        float rx=X+640; s.uiText(T.t("analyzer.killed"),rx,TOP-74,14,W/2-70,GOLD,1);
        s.uiFill(rx,TOP-460,W/2-70,360,0,0,0,.3f);
        if(a.kills.isEmpty())s.uiText(T.t("analyzer.none_yet"),rx+12,TOP-110,12,W/2-94,MUTED,1);
        float yy=TOP-110;
        // Rows are 24 px apart, and listing stops once a row would fall below Y+35, so any further
        // kills are not drawn.
        for(NetworkHelper.AnalyzerKill k:a.kills){ if(yy<Y+35)break;
            s.uiText(k.name,rx+12,yy,12,W/2-180,Color.WHITE,1); s.uiTextR(k.count+"x",X+W-42,yy,12,90,MUTED,1); yy-=24; }
    }
    /** Aba party: tabela com uma linha por membro + linha TOTAL e ganho por membro. */
    private void renderParty(){
        s.socialUi.renderPartyAt(X+20,TOP-56);
        if(data.party.isEmpty()){s.uiText(T.t("analyzer.no_party"),X+300,TOP-74,14,880,MUTED,1);
            s.uiText(T.t("analyzer.invite_hint"),X+300,TOP-100,12,880,MUTED,1);return;}
        String[] cols={T.t("analyzer.col_member"),"XP/h",T.t("analyzer.col_loot"),T.t("analyzer.col_supplies"),T.t("analyzer.col_balance"),T.t("analyzer.col_damage")};
        // cx holds each column's offset from x0; the member column gets the widest span.
        float[] cx={0,250,400,540,680,820}; float x0=X+300; float y=TOP-74;
        for(int c=0;c<cols.length;c++)s.uiText(cols[c],x0+cx[c],y,12,140,GOLD,1);
        y-=30; long totLoot=0,totSup=0,totDmg=0;
        for(NetworkHelper.AnalyzerRow r:data.party){
            long bal=r.loot-r.supplies; totLoot+=r.loot; totSup+=r.supplies; totDmg+=r.damage;
            String tag=r.vocationId>0&&r.vocationId<VOC.length?" ("+VOC[r.vocationId]+")":"";
            s.uiText(r.name+tag,x0+cx[0],y,12,240,Color.WHITE,1);
            s.uiText(num(perHour(r.xp,r.seconds)),x0+cx[1],y,12,140,Color.WHITE,1);
            s.uiText(num(r.loot),x0+cx[2],y,12,130,Color.WHITE,1);
            s.uiText(num(r.supplies),x0+cx[3],y,12,130,Color.WHITE,1);
            s.uiText(num(bal),x0+cx[4],y,12,130,bal>=0?GREEN:RED,1);
            s.uiText(num(r.damage),x0+cx[5],y,12,130,Color.WHITE,1);
            y-=28;
        }
        // linha TOTAL + ganho por membro (saldo loot−supplies dividido entre os membros)
        long bal=totLoot-totSup; long perM=data.party.isEmpty()?0:bal/data.party.size();
        s.uiFill(x0,y+12,880,1,1,1,1,.25f); y-=8;
        s.uiText("TOTAL",x0+cx[0],y,12,240,GOLD,1);
        s.uiText(num(totLoot),x0+cx[2],y,12,130,Color.WHITE,1); s.uiText(num(totSup),x0+cx[3],y,12,130,Color.WHITE,1);
        s.uiText(num(bal),x0+cx[4],y,12,130,bal>=0?GREEN:RED,1); s.uiText(num(totDmg),x0+cx[5],y,12,130,Color.WHITE,1);
        s.uiText(T.f("analyzer.profit_share",num(perM)),x0,y-34,13,880,bal>=0?GREEN:RED,1);
    }
    private void row(String k,String v,float kx,float vx,float y,Color vc){s.uiText(k,kx,y,14,250,MUTED,1);s.uiText(v,vx,y,14,300,vc,1);}

    /**
     * The rectangles match those drawn in render, so tab and reset hits are checked before the
     * click is forwarded.
     */
    void handleClick(com.badlogic.gdx.math.Vector3 t){
        if(s.inRect(t,X+20,TAB_Y,TAB_W,TAB_H)){partyView=false;return;}
        if(s.inRect(t,X+250,TAB_Y,TAB_W,TAB_H)){partyView=true;return;}
        if(s.inRect(t,X+1070,TAB_Y,110,TAB_H)){request("RESET");return;}
        if(partyView)s.socialUi.clickPartyAt(t);
    }

    /** Taxa por hora; usa no mínimo 60 s como divisor. */
    static long perHour(long amount,long seconds){
        // The 60-second divisor floor keeps short sessions from inflating rates. For example, 500
        // XP after 30 s yields 500*3600/60 = 30000 rather than 60000.
        if(seconds<=0)return 0; long s=Math.max(60,seconds);
        return Math.round(amount*3600.0/s);
    }
    /** "5250000" → "5,250,000"; negativos ok. */
    static String num(long v){
        // Values from -999 to 999 need no separator.
        String raw=Long.toString(v); if(v>-1000&&v<1000)return raw;
        int skip=raw.charAt(0)=='-'?1:0,digits=raw.length()-skip; StringBuilder b=new StringBuilder(raw.length()+digits/3);
        b.append(raw,0,skip);
        // A comma goes before digit i when the number of digits left is a multiple of three. For
        // example, -1234567 has 7 digits, so commas land before i=1 and i=4, giving -1,234,567.
        for(int i=0;i<digits;i++){ if(i>0&&(digits-i)%3==0)b.append(',');b.append(raw.charAt(skip+i)); }
        return b.toString();
    }
    /** "01:23:45" */
    static String time(long t){return String.format("%02d:%02d:%02d",t/3600,(t/60)%60,t%60);}
}
