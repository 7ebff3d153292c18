/*
 * The subclass supplies only a layout id and the two hooks, and this base builds the rest in
 * onCreate. The presenter and model are public fields set before either hook runs, so both hooks
 * can use them. onDestroy removes the screen from the MyApplication list again.
 */
package com.alvitra.patient.base;

import android.os.Bundle;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.activity.BaseActivity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base of the screens built as view, presenter and model: it sets the screen's layout, makes the
 * presenter P and the model M named in the subclass's type arguments, lets the subclass join them
 * (initPresenter) and then build its views (initView). The screen is listed in MyApplication while
 * it exists, so answers that arrive after it has closed can be told apart (hasActivity).
 */
public abstract class BActivity<P, M> extends BaseActivity {

    public P mPresenter;
    public M mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(getLayoutId());
        mPresenter = newTypeArgument(0);
        mModel = newTypeArgument(1);
        initPresenter();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    @SuppressWarnings("unchecked")
    private <T> T newTypeArgument(int index) {
        // Reads the type arguments of the class that directly extends BActivity: for a class
        // declared as extends BActivity<FooPresenter, FooModel>, index 0 gives FooPresenter. A
        // subclass of such a screen sees a different superclass, and a class without type
        // arguments throws ClassCastException here, outside the try.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[index];
        try {
            // Each type argument needs a public no-argument constructor; any failure, including a
            // parameterized type argument, becomes an IllegalStateException.
            return ((Class<T>) type).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot make " + type, e);
        }
    }

    public abstract int getLayoutId();

    public abstract void initPresenter();

    public abstract void initView();
}
