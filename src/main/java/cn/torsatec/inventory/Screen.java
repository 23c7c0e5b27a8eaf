/*
 * Base activity that builds every screen in code, with no layout files. screen() swaps in a fresh
 * dark frame around a light `main` column; subclasses then add a header, a scrolling body and the
 * tab bar to `main`, so screen() must run first on each rebuild. The other helpers make views
 * styled from one shared palette, sized through dp(), and attach them to LinearLayouts with the
 * right layout params. `profileTab` and `hasUpdate` let updateBadge() change the profile tab's
 * text across rebuilds.
 */
package cn.torsatec.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

abstract class Screen extends Activity {
    /**
     * These equal the platform's MATCH_PARENT (-1) and WRAP_CONTENT (-2) values, so they work in
     * any LayoutParams constructor.
     */
    static final int FILL=-1,WRAP=-2;
    static final int BG=0xfff1f5f7,SURFACE=0xffffffff,SOFT=0xffe4f7f0,FIELD=0xfff5f8fc;
    static final int INK=0xff10263b,MUTED=0xff566c81,LINE=0xffdae3ec,ACCENT=0xff1265e5;
    static final int DANGER=0xffffebed,SAND=0xfffff1d9,GREEN=0xff057a63,AMBER=0xff92520a;
    static final int RED=0xffba2a38;
    static final int ICE=0xffccdef2;
    static final int PINE=0xff10263b;
    static final int WHITE=0xffffffff,LENS=0xff091a2b,BLUEWASH=0xffe9f2ff;

    /**
     * Both are replaced on every screen() call, so views added to the previous `main` are no
     * longer shown.
     */
    LinearLayout main,frame;
    private TextView profileTab;
    /**
     * Outlives rebuilds, so a freshly built tab bar can show the badge again without another
     * check.
     */
    private boolean hasUpdate;

    /**
     * Rounds to whole pixels; at density 2.75, dp(11) gives 30.25, which rounds to 30.
     */
    int dp(float v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Returns dp units, not pixels; callers pass it to pad() or dp(), which do the conversion.
     */
    int margin(){ return getResources().getConfiguration().screenWidthDp < 360 ? 12 : 18; }
    void pad(View v,int h,int vert){ int x=dp(h),y=dp(vert); v.setPadding(x,y,x,y); }
    /**
     * `r` is in dp and `stroke` is a border colour; 0 means no border, and any border is always
     * 1dp wide.
     */
    GradientDrawable shape(int color,int r,int stroke){
        var d=new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(r));
        if(stroke!=0)d.setStroke(dp(1),stroke);
        return d;
    }
    void tappable(View v,int color,int radius,int stroke){
        // The rounded shape is the ripple's content, and the mask is null, so the ripple stays
        // inside the shape; accent fills get a darker ripple colour than the others.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(color==ACCENT?0x33032054:0x181265e5),shape(color,radius,stroke),null));
        v.setClickable(true);v.setFocusable(true);
    }
    LinearLayout column(){ var l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row(){ var l=new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    LinearLayout card(){
        var l=column();
        l.setBackground(shape(SURFACE,16,0));
        pad(l,16,16);
        return l;
    }
    <T extends View>T add(LinearLayout p,T child,int top){
        // The child takes the full width and its own height, with a dp top margin, and is returned
        // for chaining.
        var lp=new LinearLayout.LayoutParams(FILL,WRAP);lp.topMargin=dp(top);p.addView(child,lp);return child;
    }
    <T extends View>T across(LinearLayout p,T child,int left,float weight){
        // A positive weight sets the width to 0 so the row shares its spare space by weight; a
        // weight of 0 keeps the child's natural width.
        var lp=new LinearLayout.LayoutParams(weight>0?0:WRAP,WRAP,weight);lp.leftMargin=dp(left);p.addView(child,lp);return child;
    }
    TextView label(String s,int sp,int color,boolean bold){
        var t=new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setLineSpacing(dp(2),1);
        if(bold)t.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
        return t;
    }
    TextView note(LinearLayout p,String s,int top){return add(p,label(s,13,MUTED,false),top);}
    TextView title(LinearLayout p,String s){return add(p,label(s,18,INK,true),0);}
    TextView button(String s,boolean primary,Runnable action){
        var b=label(s,15,primary?WHITE:INK,true);
        b.setGravity(Gravity.CENTER);
        // Primary buttons have an accent fill and no border; others have a field fill and a
        // line-coloured border.
        tappable(b,primary?ACCENT:FIELD,11,primary?0:LINE);
        b.setMinHeight(dp(48));
        pad(b,11,10);
        b.setOnClickListener(v->action.run());
        return b;
    }
    EditText input(String hint,boolean password){
        var e=new EditText(this);
        e.setTextSize(15);e.setHint(hint);e.setTextColor(INK);e.setHintTextColor(0xff687e93);
        var states=new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the focused state must come
        // before the empty default, or the default would always win.
        states.addState(new int[]{android.R.attr.state_focused},shape(SURFACE,11,ACCENT));
        states.addState(new int[0],shape(FIELD,11,LINE));
        e.setBackground(states);
        e.setSingleLine(true);
        pad(e,14,11);e.setMinHeight(dp(48));
        e.setInputType(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD
                :InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The icon follows the hint text, and the password flag is checked first, so it wins over
        // any hint.
        if(password)symbol(e,R.drawable.ic_key);
        else if(hint.startsWith("搜索"))symbol(e,R.drawable.ic_search);
        else if(hint.contains("订单")||hint.contains("原单"))symbol(e,R.drawable.ic_log);
        // Stops the text from being saved and restored with instance state, so a field shows only
        // what the code puts in it.
        e.setSaveEnabled(false);
        return e;
    }
    EditText field(LinearLayout p,String labelText,String hint,boolean password){
        add(p,label(labelText,13,INK,true),13);
        return add(p,input(hint,password),6);
    }
    void symbol(TextView t,int drawable){
        t.setCompoundDrawablesWithIntrinsicBounds(drawable,0,0,0);
        t.setCompoundDrawablePadding(dp(9));
    }
    TextView link(LinearLayout p,String s,int icon,Runnable action){
        var t=add(p,label(s,15,INK,false),2);
        // Caller's icon on the left, the arrow always on the right.
        t.setCompoundDrawablesWithIntrinsicBounds(icon,0,R.drawable.ic_arrow,0);
        t.setCompoundDrawablePadding(dp(11));
        t.setGravity(Gravity.CENTER_VERTICAL);t.setMinHeight(dp(48));
        tappable(t,SURFACE,8,0);pad(t,1,8);
        t.setOnClickListener(v->action.run());return t;
    }
    void divider(LinearLayout p){
        var line=new View(this);line.setBackgroundColor(LINE);
        // Height is never below 1px; at density 0.75, dp(.5f) rounds 0.375 down to 0, and the max
        // lifts it back to 1.
        p.addView(line,FILL,Math.max(1,dp(.5f)));
    }

    /** Dark banner with scan art on the right, faded in from the left under the headline and caption. */
    FrameLayout photograph(LinearLayout p,int height,String headline,String caption,boolean brand){
        var box=new FrameLayout(this);
        // Brand banners have square corners, others 16dp; clip-to-outline makes the art follow the
        // rounded outline.
        box.setBackground(shape(PINE,brand?0:16,0));
        box.setClipToOutline(true);
        p.addView(box,new LinearLayout.LayoutParams(FILL,dp(height)));

        var art=new ImageView(this);
        art.setImageResource(R.drawable.scan);art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        var image=new FrameLayout.LayoutParams(FILL,FILL);
        // The art starts a fraction of the screen width in; on a 400dp-wide screen that is 168dp
        // for brand and 124dp otherwise.
        image.leftMargin=dp(Math.round(getResources().getConfiguration().screenWidthDp*(brand?.42f:.31f)));
        box.addView(art,image);

        var shade=new View(this);
        // Colour stops are spaced evenly: brand keeps 5 of 11 stops opaque and others keep 3 of 8,
        // and both then fade to fully transparent over the art.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                brand?new int[]{PINE,PINE,PINE,PINE,PINE,0xf510263b,0xd110263b,0x9510263b,0x3410263b,0x0010263b,0x0010263b}
                :new int[]{PINE,PINE,PINE,0xf510263b,0xad10263b,0x3410263b,0x0010263b,0x0010263b}));
        box.addView(shade,FILL,FILL);

        var copy=column();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        pad(copy,brand?margin()+6:16,0);
        if(brand){
            var mark=new ImageView(this);
            mark.setImageResource(R.drawable.ichnaia_mark);
            copy.addView(mark,dp(43),dp(43));
        }
        // The headline is 25sp only for brand banners on screens at least 360dp wide, and 21sp
        // otherwise.
        add(copy,label(headline,brand&&getResources().getConfiguration().screenWidthDp>=360?25:21,WHITE,true),brand?10:0);
        add(copy,label(caption,brand?14:13,ICE,false),6);
        box.addView(copy,FILL,FILL);
        return box;
    }

    /**
     * Does nothing when no view has focus, because there is no window token to pass.
     */
    void hideKeyboard(){
        var focus=getCurrentFocus();
        if(focus!=null)((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focus.getWindowToken(),0);
    }

    /**
     * Discards the old view tree; the tab reference is cleared so updateBadge() cannot touch a
     * view that is no longer shown.
     */
    void screen(){
        hideKeyboard();
        profileTab=null;
        frame=column();frame.setBackgroundColor(PINE);
        // On API 30 and up the window draws edge to edge. System-bar, cutout and keyboard insets
        // become padding on `frame`, so its dark colour fills the bar areas and the keyboard
        // shrinks `main`. Returning CONSUMED keeps the children from applying the insets again.
        if(Build.VERSION.SDK_INT>=30){
            getWindow().setDecorFitsSystemWindows(false);
            frame.setOnApplyWindowInsetsListener((v,i)->{
                var s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                v.setPadding(s.left,s.top,s.right,s.bottom);return WindowInsets.CONSUMED;
            });
        }
        main=column();main.setBackgroundColor(BG);
        // With `main` focusable and holding focus, no EditText takes focus on its own and opens
        // the keyboard.
        main.setFocusableInTouchMode(true);
        // Height 0 with weight 1 makes `main` fill whatever the frame's padding leaves.
        frame.addView(main,new LinearLayout.LayoutParams(FILL,0,1));
        setContentView(frame);
        main.requestFocus();
    }
    /**
     * Returns the inner column, not the ScrollView. Weight 1 fills the space between the header
     * and the tabs, and fillViewport stretches short content to the full height.
     */
    LinearLayout scrolling(){
        var s=new ScrollView(this);
        s.setFillViewport(true);s.setVerticalScrollBarEnabled(false);
        var body=column();pad(body,margin(),14);
        s.addView(body,new FrameLayout.LayoutParams(FILL,WRAP));
        main.addView(s,new LinearLayout.LayoutParams(FILL,0,1));return body;
    }
    /**
     * The name label takes all leftover width; the owner pill is capped at 115dp and ends in an
     * ellipsis when cut.
     */
    LinearLayout header(String name,String ownerLabel){
        var h=row();h.setBackgroundColor(BG);pad(h,margin(),11);
        var icon=new ImageView(this);icon.setImageResource(R.drawable.ichnaia_icon);
        h.addView(icon,dp(34),dp(34));
        across(h,label(name,19,INK,true),9,1);
        var owner=label(ownerLabel,13,MUTED,false);owner.setSingleLine();
        owner.setMaxWidth(dp(115));
        owner.setEllipsize(TextUtils.TruncateAt.END);
        owner.setBackground(shape(SURFACE,22,0));
        pad(owner,11,6);
        across(h,owner,6,0);
        add(main,h,0);return h;
    }
    LinearLayout segments(String[] names,int active,IntConsumer select){return segments(names,active,select,false);}
    /**
     * Tapping the active segment does nothing; the others pass their index to `select`, which must
     * rebuild the view to show the new choice.
     */
    LinearLayout segments(String[] names,int active,IntConsumer select,boolean dark){
        var r=row();
        r.setBackground(shape(dark?0xf11c344d:SURFACE,13,0));pad(r,4,4);
        for(int i=0;i<names.length;i++){
            boolean on=i==active;
            var t=label(names[i],14,on?WHITE:dark?ICE:MUTED,on);
            t.setGravity(Gravity.CENTER);t.setMinHeight(dp(39));
            // Inactive segments pass colour 0, so their fill is transparent and only the ripple
            // shows.
            tappable(t,on?ACCENT:0,10,0);
            t.setSelected(on);
            final boolean selected=on;final int index=i;
            t.setOnClickListener(v->{if(!selected)select.accept(index);});
            across(r,t,0,1);
        }
        return r;
    }
    /**
     * The flag is stored even with no tab bar on screen; tabs() applies it later.
     */
    void updateBadge(boolean available){
        hasUpdate=available;
        if(profileTab!=null)profileTab.setText(available?"我的 · 新版":"我的");
    }

    /**
     * Unlike segments(), every tab calls `select`, including the active one. The loop bound 3
     * matches `names` and the three Icon types.
     */
    void tabs(int active,IntConsumer select){
        var bar=row();bar.setBackgroundColor(SURFACE);bar.setElevation(dp(5));
        String[] names={"扫码","库存","我的"};
        for(int i=0;i<3;i++){
            var item=column();item.setGravity(Gravity.CENTER);pad(item,1,6);
            item.addView(new Icon(i,active==i),dp(24),dp(23));
            var text=label(names[i],12,active==i?ACCENT:MUTED,active==i);text.setGravity(Gravity.CENTER);
            // The tab is registered before updateBadge() runs, so the stored badge state is
            // applied to it right away.
            if(i==2)profileTab=text;
            if(i==2)updateBadge(hasUpdate);
            item.addView(text);
            tappable(item,SURFACE,8,0);
            final int index=i;
            item.setOnClickListener(v->select.accept(index));
            item.setSelected(active==i);
            across(bar,item,0,1);
        }
        add(main,bar,0);
    }
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * The window is styled after show(). Width is the smaller of 460dp and the screen width minus
     * 24dp; on a 1080px screen at density 3 that gives min(1380, 1008) = 1008px.
     */
    AlertDialog dialog(LinearLayout content){
        var sheet=new ScrollView(this);pad(content,18,20);
        sheet.addView(content,new FrameLayout.LayoutParams(FILL,WRAP));
        var d=new AlertDialog.Builder(this).setView(sheet).create();d.show();
        d.getWindow().setBackgroundDrawable(shape(SURFACE,20,0));
        d.getWindow().setDimAmount(.52f);
        d.getWindow().setLayout(Math.min(dp(460),getResources().getDisplayMetrics().widthPixels-dp(24)),WRAP);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return d;
    }
    /**
     * Runs on every change, including text set from code, so `action` must tolerate repeated
     * calls.
     */
    void watch(EditText edit,Runnable action){
        edit.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){action.run();}
            public void afterTextChanged(Editable s){}
        });
    }
    /**
     * Disabled views are also drawn at half opacity.
     */
    void enable(View v,boolean enabled){v.setEnabled(enabled);v.setAlpha(enabled?1f:.5f);}

    /**
     * Draws a tab glyph on a 26×25 unit grid scaled to the view's size; types 0, 1 and 2 match the
     * tab order.
     */
    final class Icon extends View{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        final int type;
        Icon(int type,boolean active){super(Screen.this);this.type=type;p.setStrokeWidth(1.8f);p.setColor(active?ACCENT:MUTED);p.setStyle(Paint.Style.STROKE);p.setStrokeJoin(Paint.Join.ROUND);p.setStrokeCap(Paint.Cap.ROUND);}
        protected void onDraw(Canvas c){
            // X and y scale separately, so the glyph stretches if the view's aspect ratio differs
            // from 26:25.
            var s=getWidth()/26f;var t=getHeight()/25f;c.scale(s,t);var path=new Path();
            if(type==0){
                // Bit 0 of i picks left or right and bit 1 picks top or bottom; each corner gets
                // two 5-unit arms pointing inward. For i=3 the path runs (22,17)→(22,22)→(17,22).
                for(int i=0;i<4;i++){int x=(i&1)==0?4:22,y=(i&2)==0?4:22;path.moveTo(x,y+(y==4?5:-5));path.lineTo(x,y);path.lineTo(x+(x==4?5:-5),y);}
                c.drawPath(path,p);c.drawLine(4,13,22,13,p);
            }else if(type==1){
                // A closed hexagon outline, plus lines from two upper corners to the centre
                // (13,12), a line down to the bottom vertex, and one slanted stroke near the top.
                path.moveTo(13,2);path.lineTo(23,7);path.lineTo(23,18);path.lineTo(13,23);path.lineTo(3,18);path.lineTo(3,7);path.close();
                path.moveTo(3,7);path.lineTo(13,12);path.lineTo(23,7);path.moveTo(13,12);path.lineTo(13,23);path.moveTo(8,4.5f);path.lineTo(18,9.5f);
                c.drawPath(path,p);
            }else{
                // Any other type draws a circle above an arch that spans the lower part of the
                // grid.
                c.drawCircle(13,8,4.7f,p);path.moveTo(4,22);path.cubicTo(4,12,22,12,22,22);c.drawPath(path,p);
            }
        }
    }
}
