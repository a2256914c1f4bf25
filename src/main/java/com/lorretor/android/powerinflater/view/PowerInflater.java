package com.lorretor.android.powerinflater.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.util.FZLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Inflates a layout for a target object and binds it: {@link PIView} fields get their views, then
 * {@link PIMethod} / {@link PIMenuMethod} methods are wired by their name prefix (setup, onClick,
 * onCheckedChanged; onMenuItemClick through {@link #setNativeOnMenuItemClicks}). Fields and methods
 * of superclasses count, up to the first android.* or java.* class.
 *
 * An id is the annotation's id, or else the id resource named like the field (or like the method
 * name after its prefix, first letter lower-cased), matched against the entry names of the ids in
 * the inflated layout or menu. A view that is missing leaves its field null and its method unwired.
 */
public class PowerInflater {
    private static final String TAG = "PowerInflater";
    private static final String SETUP = "setup";
    private static final String ON_CLICK = "onClick";
    private static final String ON_CHECKED_CHANGED = "onCheckedChanged";
    private static final String ON_MENU_ITEM_CLICK = "onMenuItemClick";

    /**
     * Inflates {@code layoutRes} into {@code target} when it is a ViewGroup and returns the
     * target; otherwise returns the new root. Either way the target is bound on return.
     */
    public static View inflate(Object target, Context context, int layoutRes) {
        View root;
        if (target instanceof ViewGroup) {
            LayoutInflater.from(context).inflate(layoutRes, (ViewGroup) target, true);
            root = (View) target;
        } else {
            root = LayoutInflater.from(context).inflate(layoutRes, null);
        }
        bind(target, root);
        return root;
    }

    /** Sets every {@link PIView} field of {@code target} to null. */
    public static void nullOutViews(Object target) {
        for (Class<?> cls : hierarchy(target.getClass())) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(PIView.class)) {
                    setField(field, target, null);
                }
            }
        }
    }

    /**
     * Makes each onMenuItemClickX method of {@code target} the click handler of every item of
     * {@code menu} with its id. The method may take the MenuItem; the click counts as handled.
     */
    public static void setNativeOnMenuItemClicks(final Object target, Context context, Menu menu) {
        Resources res = context.getResources();
        for (final Method method : annotatedMethods(target.getClass())) {
            if (!method.getName().startsWith(ON_MENU_ITEM_CLICK)) {
                continue;
            }
            int id = explicitId(method);
            String name = idName(method.getName(), ON_MENU_ITEM_CLICK);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (id != 0 ? item.getItemId() == id : name.equals(entryName(res, item.getItemId()))) {
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            invoke(method, target, item);
                            return true;
                        }
                    });
                }
            }
        }
    }

    private static void bind(final Object target, View root) {
        Map<String, View> named = namedViews(root);
        for (Class<?> cls : hierarchy(target.getClass())) {
            for (Field field : cls.getDeclaredFields()) {
                PIView annotation = field.getAnnotation(PIView.class);
                if (annotation == null) {
                    continue;
                }
                View view = findView(root, named, annotation.id(), field.getName());
                if (view != null && field.getType().isInstance(view)) {
                    setField(field, target, view);
                } else if (view != null) {
                    FZLog.e(TAG, field + " cannot hold " + view.getClass().getName());
                }
            }
        }
        // Fields first, so setup methods can use them.
        for (final Method method : annotatedMethods(target.getClass())) {
            String methodName = method.getName();
            Class<?>[] params = method.getParameterTypes();
            if (methodName.startsWith(SETUP)) {
                View view = findView(root, named, explicitId(method), idName(methodName, SETUP));
                if (view != null && params.length == 1 && params[0].isInstance(view)) {
                    invoke(method, target, view);
                }
            } else if (methodName.startsWith(ON_CLICK)) {
                View view = findView(root, named, explicitId(method), idName(methodName, ON_CLICK));
                if (view != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invoke(method, target, v);
                        }
                    });
                }
            } else if (methodName.startsWith(ON_CHECKED_CHANGED)) {
                View view = findView(root, named, explicitId(method), idName(methodName, ON_CHECKED_CHANGED));
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            invoke(method, target, buttonView, isChecked);
                        }
                    });
                }
            }
        }
    }

    /** The class and its superclasses below the first android.* or java.* class. */
    private static List<Class<?>> hierarchy(Class<?> cls) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        while (cls != null && !cls.getName().startsWith("android.") && !cls.getName().startsWith("java.")) {
            classes.add(cls);
            cls = cls.getSuperclass();
        }
        return classes;
    }

    /**
     * Methods marked {@link PIMethod} or {@link PIMenuMethod}, the most derived one for each name
     * and parameter list, in name order.
     */
    private static Collection<Method> annotatedMethods(Class<?> cls) {
        Map<String, Method> methods = new TreeMap<String, Method>();
        for (Class<?> c : hierarchy(cls)) {
            for (Method method : c.getDeclaredMethods()) {
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if ((method.isAnnotationPresent(PIMethod.class) || method.isAnnotationPresent(PIMenuMethod.class))
                        && !methods.containsKey(key)) {
                    methods.put(key, method);
                }
            }
        }
        return methods.values();
    }

    private static int explicitId(Method method) {
        PIMethod annotation = method.getAnnotation(PIMethod.class);
        return annotation == null ? 0 : annotation.id();
    }

    /** "setupListView" with prefix "setup" gives "listView". */
    private static String idName(String methodName, String prefix) {
        String name = methodName.substring(prefix.length());
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static View findView(View root, Map<String, View> named, int id, String name) {
        return id != 0 ? root.findViewById(id) : named.get(name);
    }

    /** The views under {@code root} (itself included) by the entry name of their app id; the first in tree order wins. */
    private static Map<String, View> namedViews(View root) {
        Map<String, View> named = new HashMap<String, View>();
        List<View> pending = new ArrayList<View>();
        pending.add(root);
        Resources res = root.getResources();
        while (!pending.isEmpty()) {
            View view = pending.remove(pending.size() - 1);
            String name = entryName(res, view.getId());
            if (name != null && !named.containsKey(name)) {
                named.put(name, view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    pending.add(group.getChildAt(i));
                }
            }
        }
        return named;
    }

    /** The entry name of an app (not framework) id resource, null for anything else. */
    private static String entryName(Resources res, int id) {
        if (id == View.NO_ID || id == 0) {
            return null;
        }
        try {
            return "android".equals(res.getResourcePackageName(id)) ? null : res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static void setField(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            FZLog.eThrow(TAG, e);
        }
    }

    /** Calls {@code method} with as many of {@code args} as it takes. */
    private static void invoke(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(target, Arrays.copyOf(args, Math.min(args.length, method.getParameterTypes().length)));
        } catch (IllegalAccessException e) {
            FZLog.eThrow(TAG, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
