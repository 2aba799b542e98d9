package com.meldetec.rutando.intro.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.Global.JGUrlLink;
import com.meldetec.rutando.visita_siguenza.R;

/**
 * Shows a JGUrlLink either as a bare pressable background or as a titled card with an enter
 * button. The parent must be a ConstraintLayout, because both the layout params and the parent are
 * cast to ConstraintLayout types.
 */
public class BackgroundLinkView extends RelativeLayout
{
    JGUrlLink item;
    OnLinkClickListener listener;
    private TextView buttonLabel;
    private TextView titleUpLabel;
    private TextView titleDownLabel;
    private ImageView enterButton;

    private ConstraintLayout.LayoutParams layoutParams;
    private ConstraintSet constraintSet;

    public BackgroundLinkView(Context context)
    {
        super(context);
        init(context);
    }

    public BackgroundLinkView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BackgroundLinkView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Pressed is added before the wildcard because a StateListDrawable uses the first matching
     * state, and the wildcard matches every state. A null drawable is skipped, so with both null
     * the result draws nothing.
     */
    private Drawable createBackground(Drawable pressed, Drawable normal)
    {
        StateListDrawable bg = new StateListDrawable();

        if (pressed != null)
            bg.addState(new int[] {android.R.attr.state_pressed}, pressed);

        if (normal != null)
            bg.addState(StateSet.WILD_CARD, normal);

        return bg;
    }

    /**
     * Built from the layout params captured on first attach. It anchors to the parent's right edge
     * when leftToLeft is negative, else the left, and to the bottom when topToTop is negative, else the top. Side
     * constants are 1 left, 2 right, 3 top, 4 bottom; 0 is the parent.
     */
    private void applyConstraints()
    {
        constraintSet = new ConstraintSet();
        int ID = getId();

        //horizontal
        if(layoutParams.leftToLeft<0)
        {
            constraintSet.connect(ID,2,0,2, layoutParams.rightMargin);
        }
        else
        {
            constraintSet.connect(ID,1,0,1, layoutParams.leftMargin);
        }

        //vertical
        if(layoutParams.topToTop<0)
        {
            constraintSet.connect(ID,4,0,4, layoutParams.bottomMargin);
        }
        else
        {
            constraintSet.connect(ID,3,0,3, layoutParams.topMargin);
        }

        //size
        constraintSet.constrainWidth(ID, layoutParams.width);
        constraintSet.constrainHeight(ID, layoutParams.height);
    }

    /**
     * Each hex digit picks one colour: 0xf00 the background, 0xf0 the titles, 0xf the button
     * label. For example, 0x211 gives a green background with light titles and label. Any unlisted
     * digit falls to the dark default.
     */
    private void applyTheme(int theme)
    {
        //background
        int color = theme & 0xf00;
        switch(color)
        {
            case 0x200:
                ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_green));
                break;
            case 0x300:
                ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_red));
                break;
            case 0x100:
                ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_purple));
                break;
            default:
                ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_dark));
                break;
        }

        //button label
        int textColor = theme & 0xf;
        switch(textColor)
        {
            case 1:
                ViewUtils.setTextColor(buttonLabel, ViewUtils.getColor(getContext(), R.color.link_info_light));
                break;
            default:
                ViewUtils.setTextColor(buttonLabel, ViewUtils.getColor(getContext(), R.color.link_info_dark));
                break;
        }

        //title label
        int titleColor = theme & 0xf0;
        switch(titleColor)
        {
            case 0x10:
                ViewUtils.setTextColor(titleUpLabel, ViewUtils.getColor(getContext(), R.color.link_title_light));
                ViewUtils.setTextColor(titleDownLabel, ViewUtils.getColor(getContext(), R.color.link_title_light));
                break;
            default:
                ViewUtils.setTextColor(titleUpLabel, ViewUtils.getColor(getContext(), R.color.link_title_dark));
                ViewUtils.setTextColor(titleDownLabel, ViewUtils.getColor(getContext(), R.color.link_title_dark));
                break;
        }
    }

    /**
     * Only the first two lines are shown. A single line goes to the lower label and clears the
     * upper one. "a\n" splits to one line because trailing empty strings are dropped.
     */
    private void setTitle(String title)
    {
        String[] titleLines;

        if (JGTextManager.isEmpty(title))
        {
            titleLines = new String[]{""};
        }
        else
        {
            titleLines = title.split("\n");
        }

        if (titleLines.length > 1)
        {
            ViewUtils.setText(titleUpLabel, titleLines[0]);
            ViewUtils.setText(titleDownLabel, titleLines[1]);
        }
        else
        {
            ViewUtils.setText(titleDownLabel, titleLines[0]);
            ViewUtils.setText(titleUpLabel, "");
        }
    }

    public void init(Context context)
    {
        inflate(context, R.layout.skview_01_link_view, this);
        buttonLabel = findViewById(R.id.buttonLabel);
        titleUpLabel = findViewById(R.id.titleLabelUp);
        titleDownLabel = findViewById(R.id.titleLabelDown);
        enterButton = findViewById(R.id.btnEnter);

        ViewUtils.setOnClickListener(enterButton, new EnterClickListener(this));
        ViewUtils.setOnClickListener(this, new ViewClickListener(this));

        // Start with the dark defaults so the labels have a colour before any item is bound.
        applyTheme(0);

        if (!isInEditMode())
        {
            // Hides the view until an item is bound. This is skipped in the layout editor so the
            // preview stays visible.
            bind(null,null,null);
        }
    }

    public void bind(JGUrlLink item, Drawable bgSelected, Drawable bgNormal)
    {
        this.item = item;

        if (this.item != null)
        {
            if (this.item.isBackgroundLink())
            {
                ViewUtils.setBackground(this, createBackground(bgSelected, bgNormal));

                // Before the first attach there is no constraint set, and onAttachedToWindow
                // applies the layout then.
                if (constraintSet != null)
                {
                    this.item.applyLayout(this);
                }

                ViewUtils.setText(titleDownLabel,"");
                ViewUtils.setText(titleUpLabel,"");
                ViewUtils.setVisibility(enterButton, View.INVISIBLE);
                ViewUtils.setVisibility(buttonLabel, View.INVISIBLE);
            }
            else
            {
                ViewUtils.setVisibility(buttonLabel, View.VISIBLE);
                ViewUtils.setVisibility(enterButton, View.VISIBLE);

                if (constraintSet != null)
                {
                    // Reapplies the constraints built on first attach. This is skipped if the view
                    // has not been attached yet.
                    constraintSet.applyTo((ConstraintLayout)getParent());
                }

                applyTheme(this.item.getStyle());

                ViewUtils.setText(buttonLabel,
                        JGTextManager.isEmpty(this.item.getButtonText()) ?
                        JGTextManager.getInstance().getString(R.string.view_01_link_title) :
                        this.item.getButtonText());
                setTitle(this.item.getTitle());
            }
        }

        // INVISIBLE rather than GONE, so an unbound view keeps its space in the layout.
        ViewUtils.setVisibility(this, this.item == null ? View.INVISIBLE : View.VISIBLE);
    }

    public JGUrlLink getItem() { return item; }

    public OnLinkClickListener getListener() { return listener; }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Runs only on the first attach. Later attaches keep the first params and constraints.
        if (layoutParams == null)
        {
            layoutParams = (ConstraintLayout.LayoutParams)getLayoutParams();
            applyConstraints();
            if (item != null && item.isBackgroundLink())
                item.applyLayout(this);
        }
    }

    public void setListener(OnLinkClickListener newListener)
    {
        listener = newListener;
    }

}
