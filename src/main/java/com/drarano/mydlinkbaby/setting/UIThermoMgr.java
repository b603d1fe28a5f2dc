/*
 * Shows a vertical thermometer whose high and low thresholds the user sets by dragging two pin
 * views, with both thresholds held in Celsius between 10 and 35 and shown in Celsius or
 * Fahrenheit. initUI clamps the starting values, finds the pins and labels in the hosting activity
 * and fills the texts. It has to run before the first measure pass, because onMeasure and onLayout
 * read those views. onLayout places the thermometer and puts each pin at the height TempToY gives
 * for its temperature. Dragging a pin maps its centre back through YToTemp, stores the new
 * threshold, and recomputes the bands that dispatchDraw tints between and below the pins.
 */
package com.drarano.mydlinkbaby.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.jalsalor.ui.UIManager;

/**
 * Children are laid out at the origin and then moved with setX and setY, so where they appear
 * comes from onLayout's arithmetic and not from their layout bounds.
 */
public class UIThermoMgr extends ViewGroup {

    private Device _device;
    private MainApplication _globalVariable;
    private Core	_system;
    private UIConfigTemperatureActivity _activity;
    private ScrollView _scrollview;
    private LinearLayout _layoutCurrentInfo;
    private LinearLayout _maxPin;
    private LinearLayout _minPin;
    /**
     * Thresholds are kept in Celsius inside this 10 to 35 span of 25 degrees, whichever unit is
     * displayed.
     */
    private final int MAX_HIGH = 35;
    private final int MIN_LOW = 10;
    private int _maxTemp;
    private int _minTemp;
    private int _currTemp;
    private Paint _paint;
    private int _leftColorMaskThermo;
    private Bitmap _bgThermo;
    private Bitmap _maskThermo;
    private Bitmap _colorMaskThermo;
    private Point _ptThermo;
    /**
     * Pixel defaults used only when no XML attributes are given; with attributes, init replaces
     * all four with dip values times density.
     */
    private float _maxYPos = 9.0f;
    private float _minYPos = 164.0f;
    private float _maxPinX = 108.0f;
    private float _minPinX = 57.0f;
    private TextView _tvCurrStatusMin;
    private TextView _tvCurrStatusMax;
    private TextView _tvCurrStatusUnit;
    private TextView _tvCurrValue;
    private TextView _tvCurrUnit;
    private TextView _tvMax;
    private TextView _tvMin;
    private float _density;
    private TextView _tvC;
    private TextView _tvF;
    private onTouchMax _onTouchMax = new onTouchMax();
    private onTouchMin _onTouchMin = new onTouchMin();
    private TextView _tvMaxUnit;
    private TextView _tvMinUnit;
    private int _pinSize;
    private int _marginTop;
    private Rect _rectDestHigh;
    private Rect _rectSrcHigh;
    private Rect _rectDestLow;
    private Rect _rectSrcLow;
    /**
     * Pixels per degree between the top and bottom marks, shared by TempToY and YToTemp.
     */
    private float _oneDegDistance;
    private int _pinHalfSize;
    /**
     * True shows Celsius (the ℃ sign) and false shows Fahrenheit.
     */
    private boolean _unit = false;
    /**
     * Set by drags and unit clicks so that the next onLayout keeps the pins where they are;
     * onLayout clears it again.
     */
    private boolean _isSetPin = false;
    private int _thermoHalfSize;
    private RectF _rectInParent = new RectF(0f, 0f, 0f, 0f);

    public UIThermoMgr(Context context) {
        super(context);
        init(context, null, 0);
    }

    public UIThermoMgr(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public UIThermoMgr(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        _system = Core.getCoreInstance();
        _globalVariable =( MainApplication ) context.getApplicationContext() ;
        _density = this.getResources().getDisplayMetrics().density;
        // The device comes from the application's temperature profile, and its stored unit picks
        // the initial display.
        _device = (Device) _globalVariable.getTempProfile().getItem();
        _unit =_device.getTemperatureUnit();
        _maxTemp = MAX_HIGH;
        _minTemp = MIN_LOW;
        _currTemp = 20;
        _ptThermo = new Point();
        _rectSrcHigh = new Rect();
        _rectDestHigh = new Rect();
        _rectSrcLow = new Rect();
        _rectDestLow = new Rect();

        // The context must be a UIConfigTemperatureActivity, or this cast throws
        // ClassCastException.
        _activity = (UIConfigTemperatureActivity) context;

        if (attrs != null ){
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UIThermoMgr, defStyle, 0);
            // Attributes are read by index 0 to 3 and scaled from dip. For example, at density 2
            // the default 57 becomes 114 px.
            _minPinX = ta.getInt(0,57) * _density;
            _maxPinX = ta.getInt(1,108)* _density;
            _minYPos = ta.getInt(2,130)* _density; //dip
            _maxYPos = ta.getInt(3,47)* _density; //dip
            ta.recycle();
        }

        if (_system.isTablet()) {
            _bgThermo = BitmapFactory.decodeResource(getResources(), R.drawable.settings_temperature_thermo_bg_pad);
            _maskThermo =  BitmapFactory.decodeResource(getResources(), R.drawable.settings_temperature_thermo_mask_pad);
            _colorMaskThermo =  BitmapFactory.decodeResource(getResources(), R.drawable.settings_temperature_thermo_color_mask_pad);
        } else {
            _bgThermo = BitmapFactory.decodeResource(getResources(), R.drawable.settings_temperature_thermo_bg);
            _maskThermo =  BitmapFactory.decodeResource(getResources(), R.drawable.settings_temperature_thermo_mask);
            _colorMaskThermo =  BitmapFactory.decodeResource(getResources(), R.drawable.settings_temperature_thermo_color_mask);
        }
        // findStartPos reads _colorMaskThermo, so the bitmaps must be decoded first.
        findStartPos();
        _thermoHalfSize = _bgThermo.getWidth() >> 1;
        _paint = new Paint();
        _paint.setFilterBitmap(false);
        // With the attribute defaults at density 2 this is (260 - 94) / 25 = 6.64 px per degree.
        // Without attributes it is (164 - 9) / 25 = 6.2 px.
        _oneDegDistance = (_minYPos - _maxYPos) / ( MAX_HIGH - MIN_LOW ) ;
    }


    /**
     * Scans the middle row of the colour mask from the left for the first nearly opaque pixel,
     * giving where the coloured column starts. If no pixel reaches alpha 245, the value stays 0.
     */
    private void findStartPos(){
        int y = _colorMaskThermo.getHeight() >> 1;
        int x = 0;
        while ( x < _colorMaskThermo.getWidth() ){
            // Takes the top byte of the ARGB int, which is the alpha.
            int alpha = (_colorMaskThermo.getPixel(x, y ) >> 24 ) & 0xff;
            if ( alpha >= 245 ){
                _leftColorMaskThermo = x;
                break;
            }
            x++;
        }
    }

    /**
     * Views are looked up in the whole activity, not among this group's children. findViewById
     * returns null for an absent id, so the listener calls below would throw.
     */
    private void loadLayouts(){
        _scrollview = (ScrollView) _activity.findViewById(R.id.scrollview);
        _layoutCurrentInfo = (LinearLayout) _activity.findViewById(R.id.layout_current_info);
        _tvCurrStatusMin = (TextView)_activity.findViewById(R.id.tv_current_status_min);
        _tvCurrStatusMax = (TextView)_activity.findViewById(R.id.tv_current_status_max);
        _tvCurrStatusUnit = (TextView)_activity.findViewById(R.id.tv_current_status_unit);
        _tvCurrValue = (TextView)_activity.findViewById(R.id.tv_current_value);
        _tvCurrUnit = (TextView)_activity.findViewById(R.id.tv_current_value_unit);
        _maxPin = (LinearLayout)_activity.findViewById(R.id.layout_max_spin);
        _maxPin.setOnTouchListener(_onTouchMax);
        _tvMax = (TextView)_activity.findViewById(R.id.tv_max_value);
        _tvMaxUnit = (TextView)_activity.findViewById(R.id.tv_max_unit);
        _minPin = (LinearLayout)_activity.findViewById(R.id.layout_min_spin);
        _minPin.setOnTouchListener(_onTouchMin);
        _tvMin = (TextView)_activity.findViewById(R.id.tv_min_value);
        _tvMinUnit = (TextView)_activity.findViewById(R.id.tv_min_unit);
        _tvC = (TextView)_activity.findViewById(R.id.tv_unit_c);
        _tvC.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                // Changing label texts requests a layout, and the flag keeps that pass from moving
                // the pins.
                _isSetPin = true;
                _unit = true;
                updateUnit();
                updateTexts();
                updateUnitTexts();
            }
        });
        _tvF = (TextView)_activity.findViewById(R.id.tv_unit_f);
        _tvF.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                _isSetPin = true;
                _unit = false;
                updateUnit();
                updateTexts();
                updateUnitTexts();
            }
        });
    }

    /**
     * Values are in Celsius. Out-of-range thresholds fall back to the limits, and the pair is
     * swapped when reversed.
     */
    public void initUI(  int currentValue, int maxValue ,int minValue ){

        _currTemp =  currentValue;
        _maxTemp = maxValue;
        _minTemp = minValue;

        // For example, max 40 and min 5 become 35 and 10, while max 12 and min 30 are swapped into
        // 30 and 12.
        if ( _maxTemp > MAX_HIGH || _maxTemp < MIN_LOW ){
            _maxTemp = MAX_HIGH;
        }

        if ( _minTemp < MIN_LOW || _minTemp > MAX_HIGH ) {
            _minTemp = MIN_LOW;
        }

        if ( _maxTemp < _minTemp ){
            int temp = _maxTemp;
            _maxTemp = _minTemp;
            _minTemp = temp;
        }

        loadLayouts();
        // updateTexts below overwrites the max and min labels with the clamped values in the
        // chosen unit.
        _tvCurrValue.setText("" + currentValue);
        _tvMax.setText("" + maxValue);
        _tvMin.setText("" + minValue);
        updateUnit();
        updateTexts();
        updateUnitTexts();
    }

    /**
     * Writes the number as given, with no unit conversion; updateCurrentText does the conversion
     * before calling it.
     */
    public void setCurrentValue( int currentValue ){
        _tvCurrValue.setText("" + currentValue);
    }

    public int getMaxValue(){
        return _maxTemp;
    }

    public int getMinValue(){
        return _minTemp;
    }

    public boolean getUnit(){
        return _unit;
    }

    public void setThermoPos(int x, int y){
        _ptThermo.x = x;
        _ptThermo.y = y;
    }

    /**
     * Static, so both pin listeners and every instance share one pressed state.
     */
    static boolean isDown = false;

    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev) {
        if ( isDown) {
            return false;
        }else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * posY is the pin centre in this view's coordinates. A move is ignored if it would put the max
     * pin's top below the min pin's top, so the pins cannot cross.
     */
    private void onMaxPinMove( float posY){

        if ( posY - _pinHalfSize  > _minPin.getY()){
            return;
        }else if ( YToTemp(_marginTop + posY ) >= MIN_LOW && YToTemp( _marginTop + posY ) <= MAX_HIGH) {
            _isSetPin = true;
            updateMaxTexts(YToTemp(_marginTop + posY));
            _maxPin.setY(posY - _pinHalfSize);
            updateHighLowRenderRect();
            invalidate();
        }
    }

    private void onMinPinMove(float posY){

        // The mirror of onMaxPinMove: the min pin may not rise above the max pin's top.
        if ( posY - _pinHalfSize  < _maxPin.getY()){
            return;
        }else if ( YToTemp( _marginTop + posY ) >= MIN_LOW && YToTemp( _marginTop + posY ) <= MAX_HIGH) {
            _isSetPin = true;
            updateMinTexts(YToTemp(_marginTop + posY));
            _minPin.setY(posY - _pinHalfSize);
            updateHighLowRenderRect();
            invalidate();
        }
    }

    /**
     * The stored value stays Celsius, and only the two labels get the converted number.
     */
    private void updateMaxTexts(int temp){

        int shown = ( _unit ) ? temp : C2F( temp );

        _tvMax.setText("" + shown );
        _tvCurrStatusMax.setText("" + shown );
        _maxTemp = temp;
    }

    private void updateMinTexts(int temp){

        int shown = ( _unit ) ? temp : C2F( temp );

        _tvMin.setText("" + shown );
        _tvCurrStatusMin.setText("" + shown );
        _minTemp = temp;
    }

    /**
     * The argument is not used; the label is always built from _currTemp.
     */
    private void updateCurrentText(int text){
        if ( _unit ){
            setCurrentValue(_currTemp);
        }else{
            setCurrentValue(C2F(_currTemp));
        }
    }

    private void updateUnit(){
        _tvC.setSelected(_unit);
        _tvF.setSelected(!_unit);
    }

    private void updateTexts(){
        updateMaxTexts(_maxTemp);
        updateMinTexts(_minTemp);
        updateCurrentText(_currTemp);
    }

    private void updateUnitTexts(){
        String unitText;
        if ( _unit ){
            unitText = "\u2103";
        }else{
            unitText = "\u2109";
        }

        _tvMinUnit.setText(unitText);
        _tvCurrStatusUnit.setText(unitText);
        _tvMaxUnit.setText(unitText);
        _tvCurrUnit.setText(unitText);
    }

    /**
     * 20 gives 36 + 32 = 68, and 35 gives 95; the cast truncates fractional results.
     */
    private final int C2F( int celsius ){
        return  (int)((celsius * 1.8f) + 32.0f);
    }

    /**
     * 68 gives 36 * 5 / 9.0 = 20.
     */
    private final int F2C(int Fah){
        return (int) ((Fah - 32 ) * 5 / 9.0);
    }


    /**
     * The high band runs from the max pin's centre to the min pin's centre, and the low band from
     * the min centre to the bitmap's bottom.
     */
    private void updateHighLowRenderRect(){

        _rectSrcHigh.left = 0;
        // _marginTop cancels out, leaving the max pin centre minus the thermometer's top, which is
        // a row inside the bitmap.
        _rectSrcHigh.top = (int) (_maxPin.getY() - _ptThermo.y - _marginTop + _pinHalfSize + _marginTop);
        _rectSrcHigh.right = _bgThermo.getWidth();
        _rectSrcHigh.bottom = (int) (_minPin.getY() - _ptThermo.y - _marginTop + _pinHalfSize + _marginTop);

        _rectDestHigh.left = _ptThermo.x;
        // The same row offset into view coordinates, without subtracting the thermometer's top.
        _rectDestHigh.top = (int) (_maxPin.getY() - _marginTop + _pinHalfSize + _marginTop);
        _rectDestHigh.right = _ptThermo.x + _bgThermo.getWidth();
        _rectDestHigh.bottom = (int) (_minPin.getY() - _marginTop + _pinHalfSize + _marginTop);

        _rectSrcLow.left = 0;
        // The low band starts exactly where the high band ends, so the two tints never overlap.
        _rectSrcLow.top = _rectSrcHigh.bottom;
        _rectSrcLow.right = _bgThermo.getWidth();
        _rectSrcLow.bottom = _bgThermo.getHeight();

        _rectDestLow.left =  _ptThermo.x ;
        _rectDestLow.top = _rectDestHigh.bottom;
        _rectDestLow.right = _ptThermo.x + _bgThermo.getWidth() ;
        _rectDestLow.bottom = _ptThermo.y + _bgThermo.getHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Layers in order: background, the whole colour mask untinted (which stays visible above
        // the max pin), the two tinted bands, then the outline mask on top.
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(_bgThermo, _ptThermo.x, _ptThermo.y, _paint);
        _paint.setColorFilter(null);
        canvas.drawBitmap( _colorMaskThermo, _ptThermo.x, _ptThermo.y, _paint);
        //Draw high bitmap
        _paint.setColorFilter(new LightingColorFilter(0xFFF53418, 0 ) );
        // LightingColorFilter multiplies each RGB channel by this colour and adds nothing, tinting
        // the band between the pins.
        canvas.drawBitmap( _colorMaskThermo,_rectSrcHigh, _rectDestHigh, _paint );
        //Draw low bitmap
        _paint.setColorFilter(new LightingColorFilter(0xFFEA6830, 0));
        canvas.drawBitmap( _colorMaskThermo,_rectSrcLow, _rectDestLow, _paint );
        // The filter is cleared so that neither the outline mask nor the lines below are tinted.
        _paint.setColorFilter(null);
        canvas.drawBitmap(  _maskThermo, _ptThermo.x, _ptThermo.y, _paint);

        _paint.setColor(0xFFF53418);
        _paint.setStrokeWidth(2);
        // Each line runs from the left edge of the opaque colour column, at the pin's centre
        // height, to the pin's left edge.
        canvas.drawLine(_ptThermo.x + _leftColorMaskThermo, _maxPin.getY() - _marginTop + _pinHalfSize+ _marginTop, _maxPin.getX(), _maxPin.getY() - _marginTop + _pinHalfSize + _marginTop, _paint);
        canvas.drawLine(_ptThermo.x + _leftColorMaskThermo, _minPin.getY() - _marginTop + _pinHalfSize + _marginTop, _minPin.getX(), _minPin.getY()- _marginTop + _pinHalfSize + _marginTop, _paint);


        // Children are drawn last, so the pins and labels sit above the thermometer and lines.
        super.dispatchDraw(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            // layout child
            child.layout(0, 0, width, height);

        }
        _rectInParent.left = l;
        _rectInParent.top  = t;
        _rectInParent.right = r;
        _rectInParent.bottom = b;

        // Whatever offset UIManager.getRelativeTop reports is kept and removed again wherever pin
        // positions meet thermometer coordinates.
        _marginTop = UIManager.getRelativeTop( this );
        // The thermometer sits right of the info block and is centred vertically. When the height
        // given equals the bitmap height from onMeasure, y is 0.
        setThermoPos( _layoutCurrentInfo.getWidth(), (int) (_rectInParent.height() - _bgThermo.getHeight()) / 2 );
        _layoutCurrentInfo.setX(0);
        _layoutCurrentInfo.setY( ( _bgThermo.getHeight() - _layoutCurrentInfo.getHeight()) / 2);
        _pinSize = _maxPin.getHeight();
        // Pins are centred on their mark, so half the pin height is subtracted from each mark's y.
        _pinHalfSize = _pinSize  >> 1;

        // Without a recent drag or unit click, pins snap to their temperatures. Example: 35 maps
        // to _maxYPos, the top mark.
        if( !_isSetPin) {
            _maxPin.setX( _bgThermo.getWidth() + _maxPinX + _thermoHalfSize );
            _maxPin.setY( (float) ( TempToY(_maxTemp) - _pinHalfSize - _marginTop ) );
            _minPin.setX( _bgThermo.getWidth() + _minPinX + _thermoHalfSize );
            _minPin.setY( (float)( TempToY( _minTemp ) - _pinHalfSize - _marginTop ));
        }
        updateHighLowRenderRect();
        // The flag protects only one layout pass.
        _isSetPin = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        float visible_width = _layoutCurrentInfo.getWidth() + _bgThermo.getWidth() + _maxPinX + _maxPin.getWidth();
        float visible_height = _bgThermo.getHeight();

        final int count = getChildCount();
        for ( int i = 0 ; i < count ; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != View.GONE) {
                measureChild(v, (int)visible_width, (int)visible_height);
            }
        }

        setMeasuredDimension( (int)visible_width, (int)visible_height);

    }

    /**
     * Returns -1 for temperatures outside 10 to 35.
     */
    private int TempToY( int temp ) {
        return (temp <= MAX_HIGH &&  temp >= MIN_LOW) ? (int)( ( MAX_HIGH - temp ) * _oneDegDistance + _marginTop + _ptThermo.y + _maxYPos) : -1;
    }

    /**
     * The inverse of TempToY. The cast truncates toward zero, so 20.5 degrees reads as 20.
     */
    private int YToTemp( float posY ){
        return (int) (MAX_HIGH - ( (posY - _marginTop -  _ptThermo.y - _maxYPos) / _oneDegDistance ));
    }


    /**
     * Drags the max pin. Down stops the scroll view from taking the gesture, move converts the raw
     * screen y by adding the scroll offset and removing _marginTop, and up or any other action
     * releases it.
     */
    class onTouchMax implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handle = false;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    _scrollview.requestDisallowInterceptTouchEvent(true);
                    isDown = true;
                    handle  = true;
                }
                break;
                case MotionEvent.ACTION_MOVE:
                    if ( isDown ) {
                        handle = true;
                        onMaxPinMove(event.getRawY() - _marginTop + _scrollview.getScrollY());
                    }
                    break;
                case MotionEvent.ACTION_UP:{
                    _scrollview.requestDisallowInterceptTouchEvent(false);
                    handle = true;
                    isDown = false;
                }
                break;
                default: {
                    // Other actions, such as cancel, release the scroll view but return false.
                    _scrollview.requestDisallowInterceptTouchEvent(false);
                    isDown = false;
                }
            }

            return handle;
        }
    }

    /**
     * Same gesture handling as onTouchMax, driving the min pin instead.
     */
    class onTouchMin implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handle = false;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:{
                    _scrollview.requestDisallowInterceptTouchEvent(true);
                    isDown = true;
                    handle  = true;
                }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isDown) {
                        handle = true;
                        onMinPinMove(event.getRawY() - _marginTop + _scrollview.getScrollY());
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    _scrollview.requestDisallowInterceptTouchEvent(false);
                    handle = true;
                    isDown = false;
                }
                break;
                default:{
                    _scrollview.requestDisallowInterceptTouchEvent(false);
                    isDown = false;
                }
            }
            return handle;
        }
    }
}
