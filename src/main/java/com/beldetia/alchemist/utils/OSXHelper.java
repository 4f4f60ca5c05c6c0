/*
 * Reaches Apple's com.apple.eawt classes only through reflection, so the class compiles and loads
 * on any platform. On systems other than Mac OS X, or when those classes are absent, each
 * operation either does nothing or logs a warning. Two synchronized getters load the Application
 * class and its instance once and cache them in static fields. The dock icon, About and quit
 * methods skip their work when the instance is null. The About and quit handlers are dynamic
 * proxies that implement Apple's listener interfaces and forward the relevant callback to a Swing
 * Action.
 */
package com.beldetia.alchemist.utils;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

/**
 * Helper class for Mac Os applications.
 */
public final class OSXHelper {
    /**
     * Warning messages logged together with the caught exception; each public operation has its
     * own, and the quit proxy uses CAN_NOT_HANDLE_OSX_QUIT when responding to a quit request fails
     * later.
     */
    private static final String CAN_NOT_SET_OSX_ICON = "Mac OS X dock icon could not be set.";
    private static final String CAN_NOT_SET_OSX_ABOUT = "Mac OS X about handler could not be set.";
    private static final String CAN_NOT_SET_OSX_QUIT = "Mac OS X quit handler could not be set.";
    private static final String CAN_NOT_SET_OSX_FULL_SCREEN_MODE = "Mac OS X Full Screen Mode could not be enabled.";
    private static final String CAN_NOT_HANDLE_OSX_QUIT = "Mac OS X quit handler could not be used.";

    /**
     * Stays null off Mac OS X or when the class cannot be found; getApplicationClass then tries
     * again on every call.
     */
    private static Class<?> applicationClass = null;
    /**
     * Null means the instance is not yet obtained or could not be obtained; getApplication retries
     * in that case.
     */
    private static Object application = null;
    /**
     * Sets the application icon.
     * 
     * @param iconImage the icon to use
     */
    public static void setDockIcon(
            Image iconImage) {
        // A null instance covers both the non-Mac case and a missing Apple runtime, making the
        // method a no-op there.
        if (getApplication() != null) {
            try {
                // The method is looked up by name and Image parameter type at call time, so its
                // absence appears as a logged NoSuchMethodException rather than a linkage error.
                Method setDockIcon = getApplicationClass().getMethod("setDockIconImage", Image.class);
                setDockIcon.invoke(getApplication(), iconImage);
            } catch (NoSuchMethodException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ICON, e);
            } catch (IllegalArgumentException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ICON, e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ICON, e);
            } catch (InvocationTargetException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ICON, e);
            }
        }
    }

    /**
     * Sets a handler that will be used when the About item of the OSX
     * application menu is used.
     * 
     * @param about the action to use
     */
    public static void setAboutHandler(
            final Action about) {
        if (getApplication() != null) {
            try {
                Method setEnabledAboutMenu = getApplicationClass()
                        .getMethod("setEnabledAboutMenu", boolean.class);
                // The About menu item is enabled only when an action is given; passing null
                // disables it and registers no listener.
                setEnabledAboutMenu.invoke(getApplication(), (about != null));
                if (about != null) {
                    // The listener and event types are loaded by name, so a missing class is
                    // reported as a logged ClassNotFoundException.
                    Class<?> appListener = Class.forName("com.apple.eawt.ApplicationListener");
                    Method addApplicationListener = getApplicationClass()
                            .getMethod("addApplicationListener", appListener);
                    Class<?> appEvent = Class.forName("com.apple.eawt.ApplicationEvent");
                    // Resolved once here and captured by the proxy, so each About callback does
                    // not repeat the lookup.
                    final Method setHandled = appEvent.getMethod("setHandled", boolean.class);
                    // Every method of the listener interface is routed to the invoke method below.
                    Object listener = Proxy.newProxyInstance(OSXHelper.class.getClassLoader(),
                            new Class[] {appListener}, new InvocationHandler() {
                                @Override
                                public Object invoke(
                                        Object proxy,
                                        Method method,
                                        Object[] args) throws Throwable {
                                    // Only handleAbout acts; all other listener callbacks are
                                    // ignored and return null.
                                    if ("handleAbout".equals(method.getName())) {
                                        // The event source is the anonymous InvocationHandler, not
                                        // the proxy, and the command string is "about".
                                        about.actionPerformed(new ActionEvent(this, 0, "about"));
                                        // args[0] is the event passed to handleAbout; it is marked
                                        // handled only after the action returns.
                                        setHandled.invoke(args[0], true);
                                    }
                                    return null;
                                }
                            });
                    // Each call registers a new listener; listeners added by earlier calls are not
                    // removed here.
                    addApplicationListener.invoke(getApplication(), listener);
                }
            } catch (ClassNotFoundException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ABOUT, e);
            } catch (NoSuchMethodException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ABOUT, e);
            } catch (IllegalArgumentException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ABOUT, e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ABOUT, e);
            } catch (InvocationTargetException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_ABOUT, e);
            }
        }
    }

    /**
     * Sets action that is executed when the application is closed via the OSX
     * application menu
     * 
     * @param exit the action to use.
     */
    public static void setQuitHandler(
            final Action exit) {
        if (getApplication() != null) {
            try {
                // QuitHandler is the interface the proxy implements, and its class is also needed
                // to find setQuitHandler by parameter type.
                Class<?> quitHandlerClass = Class.forName("com.apple.eawt.QuitHandler");
                Method setQuitHandler = getApplicationClass()
                        .getMethod("setQuitHandler", quitHandlerClass);

                // Kept final so the proxy can look up performQuit or cancelQuit on it when a quit
                // request arrives.
                final Class<?> quitResponseClass = Class.forName("com.apple.eawt.QuitResponse");
                Object quitHandler = Proxy.newProxyInstance(OSXHelper.class.getClassLoader(),
                        new Class[] {quitHandlerClass}, new InvocationHandler() {
                            @Override
                            public Object invoke(
                                    Object proxy,
                                    Method method,
                                    Object[] args) throws Throwable {
                                // For handleQuitRequestWith, args[1] is the QuitResponse the
                                // request must be answered through.
                                if ("handleQuitRequestWith".equals(method.getName())) {
                                    try {
                                        // With no action the quit goes ahead through performQuit;
                                        // with an action, the action runs and the quit is then
                                        // cancelled, so shutting down is left to the action.
                                        if (exit == null) {
                                            Method performQuit = quitResponseClass
                                                    .getMethod("performQuit");
                                            performQuit.invoke(args[1]);
                                        } else {
                                            exit.actionPerformed(new ActionEvent(
                                                    this,
                                                    0,
                                                    "quit"));
                                            // Reached only after the action returns; if the action
                                            // ends the process, cancelQuit is never invoked.
                                            Method cancelQuit = quitResponseClass
                                                    .getMethod("cancelQuit");
                                            cancelQuit.invoke(args[1]);
                                        }
                                    } catch (NoSuchMethodException e) {
                                        // Failures inside the callback are logged here and not
                                        // passed on to the caller of the proxy.
                                        Logger.getLogger(OSXHelper.class.getName()).log(
                                                Level.WARNING, CAN_NOT_HANDLE_OSX_QUIT, e);
                                    } catch (IllegalArgumentException e) {
                                        Logger.getLogger(OSXHelper.class.getName()).log(
                                                Level.WARNING, CAN_NOT_HANDLE_OSX_QUIT, e);
                                    } catch (IllegalAccessException e) {
                                        Logger.getLogger(OSXHelper.class.getName()).log(
                                                Level.WARNING, CAN_NOT_HANDLE_OSX_QUIT, e);
                                    } catch (InvocationTargetException e) {
                                        Logger.getLogger(OSXHelper.class.getName()).log(
                                                Level.WARNING, CAN_NOT_HANDLE_OSX_QUIT, e);
                                    }
                                }
                                // Null is returned for every proxied method, whether or not it was
                                // handled.
                                return null;
                            }
                        });
                // Registers the proxy with the Application instance; the handler is built before
                // this call so nothing is registered if a lookup fails.
                setQuitHandler.invoke(getApplication(), quitHandler);
            } catch (ClassNotFoundException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_QUIT, e);
            } catch (NoSuchMethodException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_QUIT, e);
            } catch (IllegalArgumentException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_QUIT, e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_QUIT, e);
            } catch (InvocationTargetException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(Level.WARNING,
                        CAN_NOT_SET_OSX_QUIT, e);
            }
        }
    }

    /**
     * Sets the OSX application menu name.
     * 
     * @param name the menu name
     */
    public static void setMenuName(String name) {
        // Uses the same os.name test as isOSX; elsewhere no property is set and the name is
        // ignored.
        if (System.getProperty("os.name").startsWith("Mac OS X")) {
            // isUsingOSXMenuBar later reads this property back.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", name);
        }
    }

    /**
     * Synchronized on the class, so the check and assignment of the cache happen together; the
     * class is only loaded on Mac OS X and a failed load leaves null.
     */
    private static synchronized Class<?> getApplicationClass() {
        if ((applicationClass == null) && isOSX()) {
            try {
                applicationClass = Class.forName("com.apple.eawt.Application");
            } catch (ClassNotFoundException e) {
                // Do nothing.
            }
        }
        return applicationClass;
    }

    /**
     * Also synchronized on the class, so calling getApplicationClass from here re-enters the same
     * lock.
     */
    private static synchronized Object getApplication() {
        if (application == null) {
            // This local hides the static field of the same name and holds the getter's result.
            Class<?> applicationClass = getApplicationClass();
            if (applicationClass != null) {
                try {
                    Method getApplication = applicationClass.getMethod("getApplication");
                    // getApplication is static, so the receiver passed to invoke is ignored; every
                    // reflection failure below is swallowed and leaves the field null, so the
                    // public callers do nothing.
                    application = getApplication.invoke(applicationClass);
                } catch (SecurityException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
        return application;
    }

    /**
     * Returns whether the application is running on Mac OS X.
     *
     * @return true, if is running on OSX
     */
    public static boolean isOSX() {
        // Matches by prefix, so any os.name value starting with "Mac OS X" counts.
        return System.getProperty("os.name").startsWith("Mac OS X");
    }

    /**
     * Returns whether the application is using the Mac OS X 
     * application's menu bar.
     * 
     * @return true, if the application uses the OSX menu bar.
     */
    public static boolean isUsingOSXMenuBar() {
        // True only on Mac OS X when the property equals "true" in any letter case, whether
        // setMenuName or something else set it.
        return isOSX() && "true".equalsIgnoreCase(System.getProperty("apple.laf.useScreenMenuBar"));
    }

    /**
     * Enables full screen mode on Mac Os X. 
     * 
     * @param parent the main frame.
     */
    public static void enableFullScreenMode(
            Window parent) {
        // Does not use the cached Application instance; only the os.name check guards it.
        if (isOSX()) {
            try {
                Class<?> fullScreenUtilities = Class
                        .forName("com.apple.eawt.FullScreenUtilities");
                Method setWindowCanFullScreen = fullScreenUtilities.getMethod(
                        "setWindowCanFullScreen", Window.class, boolean.class);
                // The receiver is null because setWindowCanFullScreen is invoked as a static
                // method; the window is passed as its first argument.
                setWindowCanFullScreen.invoke(null, parent, true);
            } catch (ClassNotFoundException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(
                        Level.WARNING, CAN_NOT_SET_OSX_FULL_SCREEN_MODE, e);
            } catch (SecurityException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(
                        Level.WARNING, CAN_NOT_SET_OSX_FULL_SCREEN_MODE, e);
            } catch (NoSuchMethodException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(
                        Level.WARNING, CAN_NOT_SET_OSX_FULL_SCREEN_MODE, e);
            } catch (IllegalArgumentException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(
                        Level.WARNING, CAN_NOT_SET_OSX_FULL_SCREEN_MODE, e);
            } catch (IllegalAccessException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(
                        Level.WARNING, CAN_NOT_SET_OSX_FULL_SCREEN_MODE, e);
            } catch (InvocationTargetException e) {
                Logger.getLogger(OSXHelper.class.getName()).log(
                        Level.WARNING, CAN_NOT_SET_OSX_FULL_SCREEN_MODE, e);
            }
        }
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private OSXHelper() {
        // Not called.
    }
}
