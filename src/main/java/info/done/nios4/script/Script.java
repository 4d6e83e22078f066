/*
 * Runs Lua code with LuaJ inside a coroutine and reports start, error and completion to listeners
 * on the main thread. The constructor builds a Globals with a fixed set of libraries and installs
 * _script_exit_trap. start wraps the code so that the trap is called only after the code returns
 * normally, then resumes the coroutine on the main looper. Host functions can pause the script
 * with yield and continue it with resume. The completed and error flags stop each notification
 * from firing twice, and they suppress completion once an error has been recorded.
 */
package info.done.nios4.script;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.OsLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.JseMathLib;

import timber.log.Timber;

@SuppressWarnings("UnusedReturnValue")
public class Script {

    /**
     * Bound to the main looper, so every listener call and every resume from start runs on the
     * main thread. post queues the work even when the caller is already on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Listener> listeners = new ArrayList<>();

    private final String code;

    private final Globals globals;
    private LuaThread coroutine = null;

    /**
     * Set by forceSync and read by hasForceSync. Nothing in this class acts on it.
     */
    private boolean forceSync = false;

    private boolean completed = false;
    private boolean error = false;

    protected Script(String code) {
        this.code = code;
        globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new OsLib());
        globals.load(new JseMathLib());
        LuaC.install(globals);

        // Called by the wrapper in start as its last statement. Completion is therefore signalled
        // only when the user code returns without raising.
        setGlobal("_script_exit_trap", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                notifyCompleted();
                return LuaValue.NIL;
            }
        });
    }

    // ----------------------------------------------
    // --- Public methods
    // ----------------------------------------------

    public Script setGlobal(String name, LuaValue value) {
        globals.set(name, value);
        return this;
    }

    public Globals getGlobals() {
        return globals;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void forceSync() {
        forceSync = true;
    }

    public boolean hasForceSync() {
        return forceSync;
    }

    public void start() {
        notifyStarted();

        try {
            String luaCode = "function _script_run() \n" + code + ";\n end;\n _script_run();\n _script_exit_trap()";
            // A syntax error throws LuaError here and is reported through the catch below instead
            // of starting the coroutine.
            LuaFunction luaFunc = globals.load(luaCode).checkfunction();
            coroutine = new LuaThread(globals, luaFunc);
            // Runtime errors inside the coroutine arrive here and are reported as E406, with the
            // line number shifted back by one.
            coroutine.errorfunc = new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    notifyError("E406", extractRuntimeErrorMessage(arg.tojstring(), -1));
                    return NIL;
                }
            };
            // notifyStarted posted its runnable first on the same handler, so listeners see the
            // start before the script body runs. The body runs after start has returned.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    coroutine.resume(LuaValue.NIL);
                }
            });
        } catch (LuaError x) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Timber.e(x);
                }
            });
            // Compile errors are reported directly, while only the logging is posted to the main
            // thread.
            notifyError("E406", extractRuntimeErrorMessage(x.getMessage(), -1));
        }
    }

    /**
     * Pauses the running coroutine until resume is called, and returns the values passed to that
     * resume. Before start it returns NIL without pausing.
     */
    public Varargs yield() {
        return (coroutine != null ? coroutine.globals.yield(LuaValue.NIL) : LuaValue.NIL);
    }

    public void resume() {
        resume(LuaValue.NIL);
    }

    /**
     * Continues a script paused by yield. Before start this does nothing.
     */
    public void resume(Varargs arguments) {
        if (coroutine != null) {
            coroutine.resume(arguments);
        }
    }

    public void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    // ----------------------------------------------
    // --- Protected methods
    // ----------------------------------------------

    protected static String extractRuntimeErrorMessage(final String errorMessage, final int scriptLineNumberOffset) {
        String msg = errorMessage;
        if (!StringUtils.isBlank(msg)) {
            Pattern p = Pattern.compile("^.*:([0-9]+)[:]? (.*?)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(msg);
            if (m.find()) {
                try {
                    // A digit run too long for an int throws NumberFormatException, and the
                    // message is then returned unchanged.
                    msg = "Line " + (Integer.parseInt(m.group(1)) + scriptLineNumberOffset) + ": " + m.group(2).trim();
                } catch (NumberFormatException x) {/* NOP */}
            }
        } else {
            // A null or blank message becomes an empty string, so callers never receive null.
            msg = "";
        }
        return msg;
    }

    // ----------------------------------------------
    // --- Private methods
    // ----------------------------------------------

    private synchronized void notifyStarted() {
        // Listeners added after this call do not receive the start notification.
        if (listeners.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onScriptStarted(Script.this);
                    }
                }
            });
        }
    }

    private synchronized void notifyCompleted() {
        // The flag is set before the posted work runs, so a second trap call is ignored.
        if (!completed && !error) {
            completed = true;
            if (listeners.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because an error may have been
                        // recorded between posting this and running it.
                        if (!error) {
                            try {
                                // A script can report a failure through the global "errorn" table
                                LuaValue errorn = globals.get("errorn");
                                LuaValue errorcode = errorn.get("errorcode");
                                // Any errorcode other than "E000" turns the completion into an
                                // error carrying errormessage. Completion listeners are then not
                                // called.
                                if (!errorcode.isnil() && !errorcode.tojstring().equals("E000")) {
                                    error = true;
                                    try {
                                        for (Listener l : listeners) {
                                            l.onScriptError(Script.this, errorcode.tojstring(), errorn.get("errormessage").tojstring());
                                        }
                                    } catch (Exception x) {
                                        // If reading or converting errormessage fails, the error
                                        // is reported again with an empty message.
                                        for (Listener l : listeners) {
                                            l.onScriptError(Script.this, errorcode.tojstring(), "");
                                        }
                                    }
                                    return;
                                }
                            } catch (Exception x) {/* NOP */}

                            for (Listener l : listeners) {
                                l.onScriptCompleted(Script.this);
                            }
                        }
                    }
                });
            }
        }
    }

    private synchronized void notifyError(final String errorCode, final String errorMessage) {
        // Only the first error reaches listeners. Later errors, including ones from a
        // still-running coroutine, are dropped.
        if (!error) {
            error = true;
            if (listeners.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener l : listeners) {
                            l.onScriptError(Script.this, errorCode, errorMessage);
                        }
                    }
                });
            }
        }
    }

    // ----------------------------------------------
    // --- Inner classes
    // ----------------------------------------------

    public interface Listener {
        void onScriptStarted(Script script);
        void onScriptError(Script script, String errorCode, String errorMessage);
        void onScriptCompleted(Script script);
    }

    /**
     * Empty implementations, so callers override only the callbacks they need.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onScriptStarted(Script script) {/* Empty */}
        @Override
        public void onScriptError(Script script, String errorCode, String errorMessage) {/* Empty */}
        @Override
        public void onScriptCompleted(Script script) {/* Empty */}
    }

}
