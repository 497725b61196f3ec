package com.qualenor.ui.controlers;

import android.view.View;

//绘制监听
public interface OnDrawListener {
	//绘制监听
	void onItemDraw(View child);
}
