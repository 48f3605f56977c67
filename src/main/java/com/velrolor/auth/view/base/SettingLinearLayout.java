/*
 * A settings row that inflates setting_linearlayout into itself and configures it from the
 * SettingAttrs XML attributes. Those attributes choose a header image, content text, a switch and
 * an arrow image, and set the title text and its size. The switch's changes are forwarded to
 * whatever listener the owner has set at the moment of the event. Setters update the title and
 * content text, the switch state and the row click listener.
 */
package com.velrolor.auth.view.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.velrolor.auth.R;

/**
 * 
* @ClassName: SettingLinearLayout
* @Description:设置页面子条目
 */
public class SettingLinearLayout extends LinearLayout {
	private TextView titleTextView,contentTextView;
	private Switch switchBtn;
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	private OnClickListener layoutOnclickListener;
	/**
	 * This constructor inflates nothing, so the child view fields are assigned only when the view
	 * is created with attributes, as from XML.
	 */
	public SettingLinearLayout(Context context) {
        super(context);
	}

	public SettingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inial(context,attrs);
    }

    public SettingLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inial(context, attrs);
    }
    
    /**
     * The header image is shown by default and the other optional parts stay hidden by default.
     * Each flag can only make its part visible; a false flag leaves the layout's own visibility
     * unchanged.
     */
    private void inial(Context context, AttributeSet attrs){
    	LayoutInflater.from(context).inflate(R.layout.setting_linearlayout, this);
    	titleTextView=(TextView) findViewById(R.id.setting_title_textview);
    	contentTextView=(TextView) findViewById(R.id.setting_content_textview);
    	switchBtn=(Switch) findViewById(R.id.setting_switch);
    	ImageView header_imageview=(ImageView) findViewById(R.id.setting_header_imageview),
    			into_imageview=(ImageView) findViewById(R.id.setting_into_imageview);
    	
    	TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.SettingAttrs);
    	String title=typedArray.getString(R.styleable.SettingAttrs_title);
    	boolean isHeader=typedArray.getBoolean(R.styleable.SettingAttrs_hasheader,true),
    			isContent=typedArray.getBoolean(R.styleable.SettingAttrs_hascontent,false),
    			isSwitch=typedArray.getBoolean(R.styleable.SettingAttrs_hasswitch,false),
    			isInto=typedArray.getBoolean(R.styleable.SettingAttrs_hasinto,false);
    	// getDimension returns pixels, and the default comes from the dimen resource in pixels, so
    	// the size is applied with COMPLEX_UNIT_PX to avoid scaling it twice.
    	float titleTextSize=typedArray.getDimension(R.styleable.SettingAttrs_titletextsize,
    			getResources().getDimensionPixelSize(R.dimen.setting_item_title_size));
    	if (isHeader) {
    		// Without headersrc the resource id is 0.
    		int drawableId=typedArray.getResourceId(R.styleable.SettingAttrs_headersrc, 0);
    		header_imageview.setBackgroundResource(drawableId);
    		header_imageview.setVisibility(View.VISIBLE);
		}
    	else {
    		header_imageview.setVisibility(View.GONE);
		}
    	if (!TextUtils.isEmpty(title)) {
    		titleTextView.setText(title);
		}
    	titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
    	if (isContent) {
			contentTextView.setVisibility(View.VISIBLE);
		}
    	if (isSwitch) {
			switchBtn.setVisibility(View.VISIBLE);
		}
    	if (isInto) {
			into_imageview.setVisibility(View.VISIBLE);
		}
    	// A single wrapper is registered here, and it reads the field when each event arrives.
    	// This lets setOnCheckedChangeListener be called at any time, or never, without
    	// registering again.
    	switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (onCheckedChangeListener != null) {
					onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});
    	// Recycling returns the TypedArray to the system pool, and it must not be read after this
    	// call.
    	typedArray.recycle();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	/**
	 * Null or empty strings are ignored and the previous text is kept; setTitleText below does the
	 * same.
	 */
	public void setContextText(String str){
		if (!TextUtils.isEmpty(str)) {
			contentTextView.setText(str);
		}
	}
	
	public void setTitleText(String titleString){
		if (!TextUtils.isEmpty(titleString)) {
			titleTextView.setText(titleString);
		}
	}
	
	/**
	 * Stores the listener and registers it as this whole row's click listener.
	 */
	public void layoutOnclickListener(OnClickListener layoutOnclickListener){
		this.layoutOnclickListener = layoutOnclickListener;
		setOnClickListener(layoutOnclickListener);
	}
	
	public String getText(){
		return contentTextView.getText().toString();
	}

	public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
		return onCheckedChangeListener;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
	
	/**
	 * setChecked triggers the wrapper listener when the state actually changes, so the owner's
	 * listener is notified of programmatic changes too.
	 */
	public void setSwitchValue(boolean bValue) {
		this.switchBtn.setChecked(bValue);
	}
}
