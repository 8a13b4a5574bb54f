/*
 * Draws a background image with the player's remaining watering count written on it in digit
 * tiles. While visible, update() reloads the count from FriendModel each frame, and draw() paints
 * the background and then the number at a fixed fraction of the background's size. Both methods do
 * nothing when the sprite is hidden.
 */
package com.melverio.game.sprite;

import com.melverio.game.mcity.model.FriendModel;
import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.BitmapTiles;
import com.melverio.game.opengl.scale.ScaleType;
import com.melverio.game.util.DigitUtil;

import javax.microedition.khronos.opengles.GL10;

public class HelpSprite  extends AbstractSprite{

    protected Game _game;
    private Bitmap _bg;
    private BitmapTiles _nums;
    private float _xOffset;
    private float _yOffset;
    private int[] _datas;
    private int _dataCount;
    
    public HelpSprite(Game game,String bgpath,String numpath,int tileWidth,int tileHeight){
        _game = game;
        _bg = BitmapManager.getInstance().getBitmapByPath(bgpath,ScaleType.KeepRatio,1.0f);
        _nums = new BitmapTiles(numpath, tileWidth, tileHeight, 2);
        // The number is offset by 55% of the background width and 10% of its height.
        _xOffset = _bg.getWidth() * 0.55F;
        _yOffset = _bg.getHeight() * 0.1F;
        _datas = new int[6];
        _dataCount = 0;
        if (_bg != null) {
            setSize(_bg.getWidth(), _bg.getHeight());
        }
    }
    
    @Override
    public boolean contains(float x, float y) {
        return false;
    }

    @Override
    public void update(float dt) {
        
        if (_visible) {
            int count = FriendModel.getInstance().getLeftWaterCount();
            // Moves the digits to the front of the six-slot buffer; unlike the harvest readout,
            // there is no sign slot here.
            int start = DigitUtil.intToDigits(count, _datas);
            _dataCount = _datas.length - start;
            System.arraycopy(_datas, start, _datas, 0, _dataCount);
            _nums.setTiles(_datas, _dataCount);
            
        }
        
    }

    @Override
    public void draw(GL10 gl) {
        if (_visible) {
            gl.glPushMatrix();
            gl.glTranslatef(_x, _y, 0);
            _bg.draw(gl);
            gl.glTranslatef(_xOffset, _yOffset, 0);
            _nums.draw(gl);
            gl.glPopMatrix();
        }
    }

}
