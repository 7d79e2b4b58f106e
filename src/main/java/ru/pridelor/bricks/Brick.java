/*
 * Base for navigation menu entries. Subclasses supply a title and a fragment. The defaults use the
 * full class name as the name, need no login, allow loading at start, and have no direct action.
 */
package ru.pridelor.bricks;

import android.content.Context;
import android.support.v4.app.Fragment;

import ru.pridelor.navigationdrawer.IMenuItem;

public abstract class Brick implements IMenuItem {

	@Override
	public String getName() {
		return getClass().getName();
	}

	/**
	 * Reflective factory that needs a public no-argument constructor. Any failure, such as an
	 * unknown class or a subclass with only argument constructors, is printed and yields null.
	 */
	public static Brick createBrick(String brickName) {
		try {
			return (Brick) Class.forName(brickName).getConstructor().newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public Boolean getNeedLogin() {
		return false;
	}

	@Override
	public String toString() {
		return this.getTitle();
	}

	@Override
	public Boolean canLoadFromStart() {
		return true;
	}

	@Override
	public Runnable action(final Context context) {
		return null;
	}

	abstract public String getTitle();

	abstract public Fragment createFragment();

}
