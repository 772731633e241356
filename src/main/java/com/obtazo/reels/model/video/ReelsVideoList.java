/*
 * Wraps a list of ReelsVideo items; toString concatenates each item's text in brackets, in list
 * order.
 */
package com.obtazo.reels.model.video;

import java.util.List;

public class ReelsVideoList{
	List<ReelsVideo> items;

	public List<ReelsVideo> getItems() {
		return items;
	}

	public void setItems(List<ReelsVideo> video) {
		this.items = video;
	}

	@Override
	public String toString() {
		String s = "";
		for(ReelsVideo v: items){
			s+= "[ " + v +" ]";
		}
		return s;
	}

}
