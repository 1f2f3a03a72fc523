/*
 * A MIDlet that lets the user pick a file, edit a Java class file through list, form and text
 * screens (constant pool, fields, methods with their bytecode, class properties, interfaces and a
 * raw hex view), or edit any other file as bytes in a hex editor. All screens send their commands
 * to commandAction, which branches first on the current screen and then on the command. Screen
 * getters create each screen once and reuse it. The editors share one loaded ClassFile plus an
 * Assembler and a MethodDisassembler bound to it. The newItem flag tells each properties form
 * whether it adds or edits, and dirty records unsaved changes until save() runs a SaveThread. The
 * ClassFile reports load progress back through update().
 */
package org.braranor.classhacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Assembler;
import unnamed.Attribute;
import unnamed.ByteUtil;
import unnamed.ClassFile;
import unnamed.ClassInputStream;
import unnamed.CodeAttribute;
import unnamed.CodeEditor;
import unnamed.ConstantPoolEntry;
import unnamed.ConstantUtf8;
import unnamed.ExceptionEntry;
import unnamed.Explorer;
import unnamed.FieldInfo;
import unnamed.FileHandle;
import unnamed.HexEditorCanvas;
import unnamed.MenuList;
import unnamed.MethodDisassembler;
import unnamed.MethodInfo;
import unnamed.ModelObservable;
import unnamed.ModelObserver;
import unnamed.Opcodes;
import unnamed.ResourceSource;
import unnamed.StackAnalyzer;

/**
 * Listens to the commands of every screen it builds and observes the loaded ClassFile; each screen
 * getter creates its screen on first call and returns that same screen afterwards.
 */
public class ClassHacker extends MIDlet implements ModelObserver, CommandListener {
    /**
     * Built for each loaded class file and null while a non-class file is open in the hex editor.
     */
    private Assembler assembler;
    private MethodDisassembler disassembler;
    /**
     * Set by pauseApp so that the next startApp resumes instead of initialising a second time.
     */
    private boolean paused = false;
    /**
     * The model that every class editing screen reads and writes; list positions on the field,
     * method and interface screens are used directly as indices into it.
     */
    private ClassFile classFile;

    /**
     * Maps each row of the constant pool list to its pool index, because skipped tags and the
     * second slot of a long or double make rows and indices differ.
     */
    private Vector constantIndices = new Vector();
    /**
     * True while a properties form or the interface box is adding a new item, false while it edits
     * the selected one; the save handlers branch on it.
     */
    private boolean newItem = false;
    /**
     * Selects where update() puts progress text: false sends it to the explorer title and switches
     * to the options screen when loading finishes; each file load resets it to false.
     */
    private boolean titleOnOptions = false;

    /**
     * Created in startApp before the explorer is built, which registers this icon for the "class"
     * extension.
     */
    private Image classIcon;
    private Image bakIcon;

    private MenuList optionsList;
    private MenuList methodsList;
    private Explorer explorer;
    private Form methodPropsForm;
    private ChoiceGroup accessFlagsGroup;
    private TextField signatureField;
    private TextField methodNameField;
    private TextBox stackBox;
    private MenuList fieldsList;
    private Form fieldPropsForm;
    private TextField fieldTypeField;
    private TextField fieldNameField;
    private ChoiceGroup fieldFlagsGroup;
    private CodeEditor codeEditor;
    private MenuList acceptList;
    private MenuList constantPoolList;
    private TextBox constantEditBox;
    /**
     * Shows the serialized bytes of the loaded class; OK re-parses them into classFile.
     */
    private HexEditorCanvas hexClassEditor;
    /**
     * Shows the raw bytes of a non-class file; Save writes them back to that file.
     */
    private HexEditorCanvas hexEditor;
    private Form searchForm;
    private ChoiceGroup findOptionsGroup;
    private TextField searchField;
    private Form classPropsForm;
    private ChoiceGroup classFlagsGroup;
    private TextField classNameField;
    private TextField classSuperField;
    private MenuList interfacesList;
    private TextBox interfaceBox;
    private Command codeCommand;
    private Command backCommand;
    private Command okCommand;
    private Command propsCommand;
    private Command exitCommand;
    private Command saveCommand;
    private Command editCommand;
    private Command cmdAdd;
    private Command newClassCommand;
    private Command removeCommand;
    private Command searchCommand;
    private Command stackCommand;
    private Command opcodeCommand;
    private Command autoCommand;
    /**
     * Created in startApp instead of by a getter, together with opcodeCommand and autoCommand, so
     * those three must exist before the code editor or stack box is first built.
     */
    private Form infoForm;
    private TextField opcodeField;

    /**
     * Builds the explorer on first use and makes it the first screen.
     */
    public void startMIDlet() {
        switchDisplayable(null, getExplorer());

    }

    public void resumeMIDlet() {
    }

    /**
     * With an alert, the alert is shown first and nextDisplayable follows once it is dismissed.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Each handled pair of screen and command returns at once; a pair not listed here does
     * nothing, except on the stack box, where every command other than Auto ends on the methods
     * list.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == classPropsForm) {
            if (c == backCommand) {
                switchDisplayable(null, getLOptions());
                return;
            } else if (c == okCommand) {
                saveClassProps();
                return;
            }
        } else if (d == infoForm) {
            if (c == okCommand) {
                int opcode;
                // The typed mnemonic is trimmed before lookup, so surrounding spaces do not
                // matter.
                opcode = Opcodes.opcodeFor(opcodeField.getString().trim());
                // Item 0 is the opcode field; removing the old item 1 keeps at most one
                // description on the form.
                if (infoForm.size() > 1)
                    infoForm.delete(1);
                infoForm.append(getOpcodeInfo(opcode));
                return;
            } else {
                // Any other command on the info form, such as Back, returns to the code editor.
                switchDisplayable(null, getCodeEditor());
                return;
            }
        } else if (d == explorer) {
            if (c == MenuList.SELECT_COMMAND) {
                FileHandle in = null;
                try {
                    in = getExplorer().getSelectedFile();
                    ClassInputStream cis = new ClassInputStream(in.openInputStream());
                    DataInputStream dis = new DataInputStream(cis);
                    // The first four bytes are read to test the class file magic and then pushed
                    // back, so both branches below read the file from its very first byte.
                    byte[] b = new byte[4];
                    dis.read(b);
                    cis.unread(b);
                    // A freshly opened file starts unmodified and reports its progress through the
                    // explorer title.
                    titleOnOptions = false;
                    dirty = false;
                    // 0xcafebabe is the magic number that starts every Java class file; any other
                    // start sends the file to the hex editor.
                    if (ByteUtil.readInt(b, 0) == 0xcafebabe) {
                        // class file
                        classFile = new ClassFile();
                        classFile.addObserver(this); // this.update() will be called when class is
                                                     // modified
                        classFile.read(dis);
                        // Both tools are rebuilt around the new ClassFile so that they never refer
                        // to a previously loaded one.
                        assembler = new Assembler(classFile);
                        disassembler = new MethodDisassembler(classFile);
                        // The title is the text after the last slash of the selected path, for
                        // example "Foo.class" from "/e:/lib/Foo.class".
                        getLOptions().setTitle(
                                getExplorer().getSelectedPath().substring(
                                        getExplorer().getSelectedPath().lastIndexOf('/') + 1));
                    } else {
                        // some other file
                        assembler = null;
                        disassembler = null;
                        // The buffer is sized from the file length, so the int cast limits the hex
                        // path to files under 2 GB.
                        byte[] dd = new byte[(int) in.fileSize()];
                        // This includes the four magic bytes pushed back above, so the buffer
                        // holds the whole file.
                        dis.readFully(dd);
                        getHeEditor().setData(dd);
                        switchDisplayable(null, getHeEditor());
                        getHeEditor().setTitle(
                                getExplorer().getSelectedPath().substring(
                                        getExplorer().getSelectedPath().lastIndexOf('/') + 1));
                    }
                } catch (Throwable e) {
                    // The alert returns to the explorer after it is dismissed.
                    alert(e);
                } finally {
                    // the file is read whole: its handle closes, and its stream with it
                    FileHandle.closeQuietly(in);
                }
                return;
            } else if (c == exitCommand) {
                exitMIDlet();
                return;
            } else if (c == newClassCommand) {
                // Marks the class form as creating a new class, so its OK starts a NewClassThread
                // instead of changing the loaded class.
                newItem = true;
                // Defaults to Public and Super, which saveClassProps turns into flags 0x0001 |
                // 0x0020 = 0x0021.
                getCgClassFlags().setSelectedFlags(
                        new boolean[] { true, false, true, false, false });
                getTfClassName().setString("main");
                getTfClassSuper().setString("java.lang.Object");
                switchDisplayable(null, getFClassProps());
                return;
            }
        } else if (d == fieldPropsForm) {
            if (c == backCommand) {
                switchDisplayable(null, getLFields());
                return;
            } else if (c == okCommand) {
                // save
                saveFieldProps();
                return;
            }
        } else if (d == methodPropsForm) {
            if (c == backCommand) {
                switchDisplayable(null, getLMethods());
                return;
            } else if (c == okCommand) {
                // Applies the form to the selected method, or adds a new method when newItem is
                // set.
                saveMethodProps();
                return;
            }
        } else if (d == searchForm) {
            if (c == backCommand) {
                switchDisplayable(null, getCodeEditor());
                return;
            } else if (c == okCommand) {
                search();
                return;
            }
        } else if (d == hexClassEditor) {
            if (c == backCommand) {
                switchDisplayable(null, getLOptions());
                return;
            } else if (c == okCommand) {
                // Re-parses the edited bytes into classFile and marks the class as changed.
                saveHexClass();
                return;
            }
        } else if (d == hexEditor) {
            if (c == backCommand) {
                switchDisplayable(null, getExplorer());
                return;
            } else if (c == saveCommand) {
                FileHandle src = null;
                FileHandle dst = null;
                try {
                    src = getExplorer().getSelectedFile();
                    String fn = src.getPath();
                    // The backup is made only when none exists, so an existing .bak keeps its
                    // earlier content while the file is saved again; for "/e:/a.bin" the first
                    // save renames it to "a.bin.bak".
                    if (!FileHandle.exists(fn + ".bak")) {
                        src.rename(src.getName() + ".bak");
                    }
                    // A new handle is opened on the original path, so the edited bytes are written
                    // under the original name while the backup keeps the old content.
                    dst = FileHandle.open(fn);
                    OutputStream os = dst.openOutputStream();
                    os.write(getHeEditor().getData());
                    dst.close();
                    src.close();
                    // Refreshes the listing so that a new .bak file is shown.
                    getExplorer().refresh();
                    switchDisplayable(null, getExplorer());
                } catch (Throwable e) {
                    alert(e);
                } finally {
                    // on failure too
                    FileHandle.closeQuietly(dst);
                    FileHandle.closeQuietly(src);
                }
                return;
            }

        } else if (d == acceptList) {
            if (c == MenuList.SELECT_COMMAND) {
                // The chosen answer decides whether to save, discard or stay.
                lAcceptAction();
                return;
            }
        } else if (d == constantPoolList) {
            if (c == backCommand) {
                switchDisplayable(null, getLOptions());
                return;
            } else if (c == editCommand) {
                loadConstant();
                return;
            }
        } else if (d == fieldsList) {
            if (c == cmdAdd) {
                newItem = true;
                getTfFieldName().setString("");
                getTfType().setString("");
                // A new boolean[7] is all false, so a new field starts with no access flags.
                getCgFieldFlags().setSelectedFlags(new boolean[7]);
                switchDisplayable(null, getFFieldProps());
                return;
            } else if (c == backCommand) {
                switchDisplayable(null, getLOptions());
                return;
            } else if (c == propsCommand) {
                newItem = false;
                // Fills the form from the selected field before showing it.
                loadFieldProps();
                return;
            } else if (c == removeCommand) {
                removeField();
                return;
            }
        } else if (d == interfacesList) {
            if (c == cmdAdd) {
                // The box starts empty for a new interface name.
                newItem = true;
                getTbInterface().setString("");
                switchDisplayable(null, getTbInterface());
                return;
            } else if (c == backCommand) {
                switchDisplayable(null, getLOptions());
                return;
            } else if (c == editCommand) {
                newItem = false;
                // The box starts with the selected interface name so that it can be edited in
                // place.
                getTbInterface().setString(
                        getLInterfaces().getString(getLInterfaces().getSelectedIndex()));
                switchDisplayable(null, getTbInterface());
                return;
            } else if (c == removeCommand) {
                dirty = true;
                // Removes by list position, which matches the interface index because
                // fillInterfaces lists them in order; the list is then rebuilt.
                classFile.removeInterface(getLInterfaces().getSelectedIndex());
                fillInterfaces();
                return;
            }
        } else if (d == methodsList) {
            if (c == cmdAdd) {
                newItem = true;
                getTfMethodName().setString("");
                getTfSignature().setString("");
                // A new method starts with none of the eight access flags set.
                getCgAccessFlags().setSelectedFlags(new boolean[8]);
                switchDisplayable(null, getFMethodProps());
                return;
            } else if (c == backCommand) {
                switchDisplayable(null, getLOptions());
                return;
            } else if (c == codeCommand) {
                disassemble();
                return;
            } else if (c == propsCommand) {
                newItem = false;
                loadMethodProps();
                return;
            } else if (c == removeCommand) {
                removeMethod();
                return;
            } else if (c == stackCommand) {
                // Fills the numeric box with the current max_stack of the selected method.
                getTbStack().setString(
                        String.valueOf(classFile.getMaxStack(getLMethods().getSelectedIndex())));
                switchDisplayable(null, getTbStack());
                return;
            }
        } else if (d == optionsList) {
            if (c == MenuList.SELECT_COMMAND) {
                lOptionsAction();
                return;
            } else if (c == backCommand) {
                // Unsaved changes are confirmed through the Yes/No/Cancel list before the class is
                // left.
                if (dirty) {
                    switchDisplayable(null, getLAccept());
                } else {
                    // Refreshes so that files written by a save appear in the listing.
                    getExplorer().refresh();
                    switchDisplayable(null, getExplorer());
                }
                return;
            } else if (c == saveCommand) {
                save();
                return;
            }
        } else if (d == constantEditBox) {
            if (c == backCommand) {
                switchDisplayable(null, getLConstantPool());
                return;
            } else if (c == okCommand) {
                saveConstant();
                return;
            }
        } else if (d == interfaceBox) {
            if (c == backCommand) {
                switchDisplayable(null, getLInterfaces());
                return;
            } else if (c == okCommand) {
                dirty = true;
                // Adding appends a name; editing renames the interface at the selected list
                // position.
                if (newItem) {
                    classFile.addInterface(getTbInterface().getString());
                } else {
                    classFile.setInterfaceName(getLInterfaces().getSelectedIndex(),
                            getTbInterface().getString());
                }
                // Rebuilds the list so that it shows the change.
                fillInterfaces();
                switchDisplayable(null, getLInterfaces());
                return;
            }
        } else if (d == codeEditor) {
            if (c == backCommand) {
                switchDisplayable(null, getLMethods());
                return;
            } else if (c == okCommand) {
                assemble();
                return;
            } else if (c == searchCommand) {
                switchDisplayable(null, getFSearch());
                return;
            } else if (c == opcodeCommand) {
                int opcode;
                // The mnemonic is the first space-separated token of the current editor line. An
                // empty line gives an empty token for Opcodes.opcodeFor.
                String line = getCodeEditor().getCurrentLine().trim() + " ";
                // For example "  iadd 1" becomes "iadd 1 " and yields "iadd"; an empty line
                // becomes " " and yields "".
                opcode = Opcodes.opcodeFor(line.substring(0, line.indexOf(' ')));
                // As with the info form's own OK, only the newest description is kept below the
                // opcode field.
                if (infoForm.size() > 1)
                    infoForm.delete(1);
                infoForm.append(getOpcodeInfo(opcode));
                switchDisplayable(null, infoForm);
                return;
            }
        } else if (d == stackBox) {
            // OK stores the typed value and then falls through to the methods list below. NUMERIC
            // input with no text stores nothing.
            if (c == okCommand) {
                try {
                    // NUMERIC input can still be empty, and parseInt then throws, which the catch
                    // below absorbs.
                    int max = Integer.parseInt(getTbStack().getString());
                    int m = getLMethods().getSelectedIndex();
                    classFile.setMaxStack(m, max);
                    // Marked dirty only after the new value has been stored.
                    dirty = true;
                } catch (NumberFormatException e) {
                    // no number typed
                }
            }
            if (c == autoCommand) {
                try {
                    // Auto only puts the computed value in the box; nothing is stored until OK is
                    // pressed.
                    int m = getLMethods().getSelectedIndex();
                    int[] code = classFile.getCode(m);
                    // Analysis starts at code offset 0, the method entry.
                    int max = StackAnalyzer.computeMaxStack(code, 0, classFile);
                    // a handler starts with the exception on the stack
                    ExceptionEntry[] table = classFile.getExceptionTable(m);
                    for (int i = 0; i < table.length; i++)
                        max = Math.max(max, StackAnalyzer.computeMaxStack(code, table[i].handlerPc,
                                classFile) + 1);
                    stackBox.setString(String.valueOf(max));
                } catch (Throwable e) {
                    // Any failure of the analysis gives this fixed message instead of the
                    // exception text, and the alert returns to the explorer.
                    alert(new Error("Автоматически не получилось. Придется вручную"));
                }
                return;
            }
            // Reached by OK and Back; after OK the stored value is already in classFile.
            switchDisplayable(null, getLMethods());
        }
    }

    /**
     * The six entries are in the fixed order that lOptionsAction uses as case numbers; the title
     * is set later to the loaded file's name.
     */
    public MenuList getLOptions() {
        if (optionsList == null) {
            optionsList = new MenuList("");
            optionsList.append("Константный пул", null);
            optionsList.append("Поля", null);
            optionsList.append("Методы", null);
            optionsList.append("Свойства", null);
            optionsList.append("Интерфейсы", null);
            optionsList.append("Hex-редактор", null);

            optionsList.addCommand(getCmdSave());
            optionsList.addCommand(getCmdBack());
            optionsList.setCommandListener(this);
            optionsList.setSelectedFlags(new boolean[] { false, false, false, false, false,
                    false });
        }
        return optionsList;
    }

    /**
     * Each case fills or loads its screen and then switches to it.
     */
    public void lOptionsAction() {
        switch (getLOptions().getSelectedIndex()) {
            case 0:
                fillConstantPool();
                break;
            case 1:
                fillFields();
                break;
            case 2:
                fillMethods();
                break;
            case 3:
                // The class form edits the loaded class, so a pending "new class" state from the
                // explorer is cleared.
                newItem = false;
                loadClassProps();
                break;
            case 4:
                fillInterfaces();
                break;
            case 5:
                loadHexClass();
                break;
        }
    }

    /**
     * Rows are appended in method order, so a row's position equals the method index that
     * removeMethod, disassemble and the property handlers pass to classFile.
     */
    public void fillMethods() {
        getLMethods().deleteAll();
        String[] s = classFile.getMethodNames();
        for (int i = 0; i < s.length; i++) {
            getLMethods().append(s[i], null);
        }
        switchDisplayable(null, getLMethods());
    }

    public MenuList getLMethods() {
        if (methodsList == null) {
            methodsList = new MenuList("Методы");
            methodsList.addCommand(getCmdCode());
            methodsList.addCommand(getCmdAdd());
            methodsList.addCommand(getCmdRemove());
            methodsList.addCommand(getCmdProps());
            methodsList.addCommand(getCmdStack());
            methodsList.addCommand(getCmdBack());
            methodsList.setCommandListener(this);

            // Selecting a method runs the Code command, which disassembles it.
            methodsList.setSelectCommand(getCmdCode());
        }
        return methodsList;
    }

    public Command getCmdCode() {
        if (codeCommand == null) {
            codeCommand = new Command("Код", Command.SCREEN, 0);
        }
        return codeCommand;
    }

    /**
     * On failure the editor keeps its previous text and the alert leads back to the explorer; on
     * success the listing replaces the editor text.
     */
    public void disassemble() {
        int selected = getLMethods().getSelectedIndex();
        try {
            disassembler.disassemble(selected);
        } catch (Throwable e) {
            alert(e);
            return;
        }
        getCodeEditor().setText(disassembler.getListing());
        switchDisplayable(null, getCodeEditor());
    }

    /**
     * One Back command object is shared by many screens, which is why commandAction tests the
     * screen before the command.
     */
    public Command getCmdBack() {
        if (backCommand == null) {
            backCommand = new Command("Назад", Command.BACK, 0);
        }
        return backCommand;
    }

    public Command getCmdStack() {
        if (stackCommand == null) {
            stackCommand = new Command("Ограничить стек", Command.ITEM, 0);
        }
        return stackCommand;
    }

    /**
     * The icons must already be loaded when this first runs, because setIcon receives whatever the
     * icon fields hold at that moment.
     */
    public Explorer getExplorer() {
        if (explorer == null) {
            explorer = new Explorer(getDisplay());
            explorer.setTitle("Выберите файл");
            explorer.addCommand(getCmdNewClass());
            explorer.addCommand(getCmdExit());
            explorer.setCommandListener(this);
            // Starts at the empty path; refresh then loads the listing for it.
            explorer.setPath("");
            explorer.setIcon("class", classIcon);
            explorer.setIcon("bak", bakIcon);
            explorer.refresh();
        }
        return explorer;
    }

    public void assemble() {
        // The class is marked changed before assembling, so a failed attempt still counts as a
        // change.
        dirty = true;
        String code = getCodeEditor().getText();
        try {
            // The text is assembled into the method selected in the methods list, which is the
            // method that was disassembled into the editor.
            assembler.assemble(code, getLMethods().getSelectedIndex());
            // only on success: an error stays on its alert
            switchDisplayable(null, getLMethods());
        } catch (Throwable e) {
            alert(e);
        }
        // Runs after both success and failure, so each call to assemble starts from the same
        // assembler state.
        assembler.reset();
    }

    public Command getCmdOk() {
        if (okCommand == null) {
            okCommand = new Command("OK", Command.ITEM, 0);
        }
        return okCommand;
    }

    /**
     * The items are flags, name and descriptor, the same items loadMethodProps fills and
     * saveMethodProps reads.
     */
    public Form getFMethodProps() {
        if (methodPropsForm == null) {
            methodPropsForm = new Form("Свойства", new Item[] { getCgAccessFlags(),
                    getTfMethodName(), getTfSignature() });
            methodPropsForm.addCommand(getCmdOk());
            methodPropsForm.addCommand(getCmdBack());
            methodPropsForm.setCommandListener(this);
        }
        return methodPropsForm;
    }

    /**
     * The order of these eight entries is the bit order saveMethodProps relies on: a position
     * change here requires the same change there.
     */
    public ChoiceGroup getCgAccessFlags() {
        if (accessFlagsGroup == null) {
            accessFlagsGroup = new ChoiceGroup("Флаги доступа", ChoiceGroup.MULTIPLE);
            accessFlagsGroup.append("Public", null);
            accessFlagsGroup.append("Private", null);
            accessFlagsGroup.append("Protected", null);
            accessFlagsGroup.append("Static", null);

            accessFlagsGroup.append("Final", null);
            accessFlagsGroup.append("Synchronized", null);
            accessFlagsGroup.append("Native", null);
            accessFlagsGroup.append("Abstract", null);
            accessFlagsGroup.setSelectedFlags(new boolean[] { false, false, false,
                    false, false, false, false, false });
        }
        return accessFlagsGroup;
    }

    public Command getCmdProps() {
        if (propsCommand == null) {
            propsCommand = new Command("Свойства", Command.SCREEN, 0);
        }
        return propsCommand;
    }

    /**
     * Flag positions map to Public 0x0001, Private 0x0002, Protected 0x0004, Static 0x0008, Final
     * 0x0010, Synchronized 0x0020, Native 0x0100 and Abstract 0x0400; Public with Static gives
     * 0x0009.
     */
    public void saveMethodProps() {
        dirty = true;
        // Only read when editing; a new method is appended instead.
        int idx = getLMethods().getSelectedIndex();
        String name = getTfMethodName().getString();
        String signature = getTfSignature().getString();
        boolean[] flags = new boolean[8];
        getCgAccessFlags().getSelectedFlags(flags);
        int access_flags = 0;
        if (flags[0])
            access_flags = access_flags | 0x0001;
        if (flags[1])
            access_flags = access_flags | 0x0002;
        if (flags[2])
            access_flags = access_flags | 0x0004;
        if (flags[3])
            access_flags = access_flags | 0x0008;
        if (flags[4])
            access_flags = access_flags | 0x0010;
        if (flags[5])
            access_flags = access_flags | 0x0020;
        if (flags[6])
            access_flags = access_flags | 0x0100;
        if (flags[7])
            access_flags = access_flags | 0x0400;
        if (!newItem) {
            // Editing passes the descriptor as typed, while the new method path below replaces
            // dots with slashes.
            classFile.setMethodSignature(idx, access_flags, name, signature);
        } else {
            // A new method gets fresh Utf8 entries for its name and descriptor (shown with dots,
            // stored with slashes), plus a single empty Code attribute whose name also points to
            // a new "Code" Utf8 entry.
            MethodInfo m = new MethodInfo(access_flags, classFile
                    .addConstant(new ConstantUtf8(name)), classFile.addConstant(new ConstantUtf8(
                    signature.replace('.', '/'))), 1, new Attribute[] { new CodeAttribute(classFile
                    .addConstant(new ConstantUtf8("Code"))) });
            // The method is added first and the list is rebuilt afterwards, so the new method
            // appears as the last row.
            classFile.addMethod(m);
        }
        fillMethods();
        switchDisplayable(null, getLMethods());
    }

    /**
     * The caller clears newItem first, so OK on this form edits this same method.
     */
    public void loadMethodProps() {
        int idx = getLMethods().getSelectedIndex();
        String name = classFile.getMethodName(idx);
        String signature = classFile.getMethodDescriptor(idx);
        boolean[] flags = classFile.getMethodAccessFlags(idx);
        getCgAccessFlags().setSelectedFlags(flags);
        getTfMethodName().setString(name);
        getTfSignature().setString(signature);
        switchDisplayable(null, getFMethodProps());
    }

    public TextField getTfMethodName() {
        if (methodNameField == null) {
            // The name is limited to 32 characters.
            methodNameField = new TextField("Имя", null, 32, TextField.ANY);
        }
        return methodNameField;
    }

    /**
     * Four digits allow values from 0 to 9999; autoCommand must already exist from startApp when
     * this box is first built.
     */
    public TextBox getTbStack() {
        if (stackBox == null) {
            stackBox = new TextBox("Ограничить стек", null, 4, TextField.NUMERIC);
            stackBox.addCommand(getCmdOk());
            stackBox.addCommand(getCmdBack());
            stackBox.addCommand(autoCommand);
            stackBox.setCommandListener(this);
        }
        return stackBox;
    }

    public TextField getTfSignature() {
        if (signatureField == null) {
            signatureField = new TextField("Тип", null, 128, TextField.ANY);
        }
        return signatureField;
    }

    /**
     * Like fillMethods, the list rows keep field order, so a row position is the field index.
     */
    public void fillFields() {
        getLFields().deleteAll();
        String[] s = classFile.getFieldNames();
        for (int i = 0; i < s.length; i++) {
            getLFields().append(s[i], null);
        }
        switchDisplayable(null, getLFields());
    }

    public MenuList getLFields() {
        if (fieldsList == null) {
            fieldsList = new MenuList("Поля");
            fieldsList.addCommand(getCmdAdd());
            fieldsList.addCommand(getCmdRemove());
            fieldsList.addCommand(getCmdProps());
            fieldsList.addCommand(getCmdBack());
            fieldsList.setCommandListener(this);
            fieldsList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);

            // Selecting a field opens its properties form.
            fieldsList.setSelectCommand(getCmdProps());
        }
        return fieldsList;
    }

    public Form getFFieldProps() {
        if (fieldPropsForm == null) {
            fieldPropsForm = new Form("Свойства", new Item[] {
                    getCgFieldFlags(), getTfFieldName(), getTfType() });
            fieldPropsForm.addCommand(getCmdOk());
            fieldPropsForm.addCommand(getCmdBack());
            fieldPropsForm.setCommandListener(this);
        }
        return fieldPropsForm;
    }

    /**
     * The caller clears newItem, so OK writes back to this field.
     */
    public void loadFieldProps() {
        int idx = getLFields().getSelectedIndex();
        String name = classFile.getFieldName(idx);
        String signature = classFile.getFieldType(idx);
        boolean[] flags = classFile.getFieldAccessFlags(idx);
        getCgFieldFlags().setSelectedFlags(flags);
        getTfFieldName().setString(name);
        getTfType().setString(signature);
        switchDisplayable(null, getFFieldProps());
    }

    public void saveFieldProps() {
        dirty = true;
        // Only read when editing; a new field is appended instead.
        int idx = getLFields().getSelectedIndex();
        String name = getTfFieldName().getString();
        String signature = getTfType().getString();
        // Field flags follow getCgFieldFlags order: public 0x0001, private 0x0002, protected
        // 0x0004, static 0x0008, final 0x0010, volatile 0x0040, transient 0x0080. For example,
        // Private with Final gives 0x0012.
        boolean[] flags = new boolean[7];
        getCgFieldFlags().getSelectedFlags(flags);
        int access_flags = 0;
        if (flags[0])
            access_flags = access_flags | 0x0001;
        if (flags[1])
            access_flags = access_flags | 0x0002;
        if (flags[2])
            access_flags = access_flags | 0x0004;
        if (flags[3])
            access_flags = access_flags | 0x0008;
        if (flags[4])
            access_flags = access_flags | 0x0010;
        if (flags[5])
            access_flags = access_flags | 0x0040;
        if (flags[6])
            access_flags = access_flags | 0x0080;
        if (!newItem) {
            // Editing passes the type as typed; only the new field path converts dots to slashes.
            classFile.setFieldSignature(idx, access_flags, name, signature);
        } else {
            // A new field starts with no attributes, and its name and descriptor (with slashes)
            // are added as new Utf8 constants.
            FieldInfo f = new FieldInfo(access_flags, classFile
                    .addConstant(new ConstantUtf8(name)), classFile.addConstant(new ConstantUtf8(
                    signature.replace('.', '/'))), 0, new Attribute[0]);
            classFile.addField(f);
        }
        // The list is rebuilt after the change, so a new field appears as the last row.
        fillFields();
        switchDisplayable(null, getLFields());
    }

    /**
     * The order of these seven entries is the bit order used by saveFieldProps.
     */
    public ChoiceGroup getCgFieldFlags() {
        if (fieldFlagsGroup == null) {
            fieldFlagsGroup = new ChoiceGroup("Флаги доступа", ChoiceGroup.MULTIPLE);
            fieldFlagsGroup.append("Public", null);
            fieldFlagsGroup.append("Private", null);
            fieldFlagsGroup.append("Protected", null);
            fieldFlagsGroup.append("Static", null);

            fieldFlagsGroup.append("Final", null);
            fieldFlagsGroup.append("Volatile", null);
            fieldFlagsGroup.append("Transient", null);
            fieldFlagsGroup.setSelectedFlags(new boolean[] { false, false, false,
                    false, false, false, false });
        }
        return fieldFlagsGroup;
    }

    public TextField getTfFieldName() {
        if (fieldNameField == null) {
            fieldNameField = new TextField("Имя", null, 32, TextField.ANY);
        }
        return fieldNameField;
    }

    public TextField getTfType() {
        if (fieldTypeField == null) {
            fieldTypeField = new TextField("Тип", null, 128, TextField.ANY);
        }
        return fieldTypeField;
    }

    public Command getCmdExit() {
        if (exitCommand == null) {
            exitCommand = new Command("Выход", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * opcodeCommand comes from startApp, so this editor must not be built before startApp has run.
     */
    public CodeEditor getCodeEditor() {
        if (codeEditor == null) {
            codeEditor = new CodeEditor(getDisplay());
            codeEditor.setTitle("Code");
            codeEditor.addCommand(getCmdOk());
            codeEditor.addCommand(getCmdSearch());
            codeEditor.addCommand(opcodeCommand);
            codeEditor.addCommand(getCmdBack());
            codeEditor.setCommandListener(this);
        }
        return codeEditor;
    }

    /**
     * Set by every editing path and cleared only by save; Back on the options screen checks it to
     * decide whether to ask before leaving.
     */
    private boolean dirty = false;

    /**
     * The flag is cleared and the options screen shown at once, while the writing itself runs on a
     * SaveThread.
     */
    public void save() {
        dirty = false;
        new SaveThread(this).start();
        switchDisplayable(null, getLOptions());
    }

    public Command getCmdSave() {
        if (saveCommand == null) {
            saveCommand = new Command("Сохранить", Command.ITEM, 0);
        }
        return saveCommand;
    }

    /**
     * The three answers are Yes, No and Cancel, in the order lAcceptAction uses as case numbers.
     */
    public MenuList getLAccept() {
        if (acceptList == null) {
            acceptList = new MenuList("Сохранить?");
            acceptList.append("Да", null);
            acceptList.append("Нет", null);
            acceptList.append("Отмена", null);
            acceptList.setCommandListener(this);
        }
        return acceptList;
    }

    /**
     * Yes saves and leaves, No leaves without saving, and Cancel returns to the options screen.
     */
    public void lAcceptAction() {
        int idx = getLAccept().getSelectedIndex();
        switch (idx) {
            case 0:
                // save() shows the options screen, and the explorer then replaces it at once; the
                // save continues on its thread.
                save();
                getExplorer().refresh();
                switchDisplayable(null, getExplorer());
                break;
            case 1:
                // The edits are dropped from view: the next file load replaces classFile.
                getExplorer().refresh();
                switchDisplayable(null, getExplorer());
                break;
            case 2:
                switchDisplayable(null, getLOptions());
                break;
        }
    }

    /**
     * Full screen mode leaves more room for long constant texts; selecting a row edits it.
     */
    public MenuList getLConstantPool() {
        if (constantPoolList == null) {
            constantPoolList = new MenuList();
            constantPoolList.setTitle("Константный пул");
            constantPoolList.addCommand(getCmdEdit());
            constantPoolList.addCommand(getCmdBack());
            constantPoolList.setCommandListener(this);
            constantPoolList.setFullScreenMode(true);

            constantPoolList.setSelectCommand(editCommand);
        }
        return constantPoolList;
    }

    /**
     * The list and constantIndices are both cleared and then filled in step, so row r always maps
     * to constantIndices element r.
     */
    public void fillConstantPool() {
        getLConstantPool().deleteAll();
        constantIndices.removeAllElements();
        for (int i = 0; i < classFile.getConstantPoolCount(); i++) {
            ConstantPoolEntry entry;
            // Null slots are skipped: slot 0 and the slot of an unknown tag.
            if ((entry = classFile.getConstantEntry(i)) != null) {
                // only these entry tags are listed for editing
                switch (entry.getTag()) {
                    // Tags 1, 3, 4, 5 and 6 are the class file format's Utf8, Integer, Float, Long
                    // and Double constants.
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        getLConstantPool().addItem(entry.toString());
                        constantIndices.addElement(new Integer(i));
                        // a long or double also fills the next slot: listed once
                        if (entry.getTag() >= 5)
                            i++;
                        break;
                }
            }
        }
        switchDisplayable(null, getLConstantPool());
    }

    public Command getCmdEdit() {
        if (editCommand == null) {
            editCommand = new Command("Редактировать", Command.ITEM, 0);
        }
        return editCommand;
    }

    /**
     * If the text does not parse, the pool is left unchanged and the list is shown again; the
     * class is still marked changed.
     */
    public void saveConstant() {
        dirty = true;
        String str = getTbEditCP().getString();
        ConstantPoolEntry c;
        if ((c = ConstantPoolEntry.parse(str)) != null) {
            // The selected row is translated to its pool index through constantIndices.
            int index = ((Integer) constantIndices.elementAt(getLConstantPool()
                    .getSelectedIndex())).intValue();
            classFile.setConstantEntry(index, c);
            // Rebuilding the list also switches to it, so the switch below shows the same list.
            fillConstantPool();
        }
        switchDisplayable(null, getLConstantPool());
    }

    public TextBox getTbEditCP() {
        if (constantEditBox == null) {
            // Constant text is limited to 512 characters.
            constantEditBox = new TextBox("Редактировать константу", null, 512,
                    TextField.ANY);
            constantEditBox.addCommand(getCmdOk());
            constantEditBox.addCommand(getCmdBack());
            constantEditBox.setCommandListener(this);
        }
        return constantEditBox;
    }

    /**
     * The box starts with the row text, which is the entry's toString form, so editing begins from
     * exactly what the list shows.
     */
    public void loadConstant() {
        String constant = getLConstantPool().getString(
                getLConstantPool().getSelectedIndex());
        getTbEditCP().setString(constant);
        switchDisplayable(null, getTbEditCP());
    }

    /**
     * The data is set when a non-class file is opened; Save writes it back to the selected file.
     */
    public HexEditorCanvas getHeEditor() {
        if (hexEditor == null) {
            hexEditor = new HexEditorCanvas(null, getDisplay());
            hexEditor.setTitle("");
            hexEditor.addCommand(getCmdSave());
            hexEditor.addCommand(getCmdBack());
            hexEditor.setCommandListener(this);
        }
        return hexEditor;
    }

    /**
     * The hex view is built by serializing the current model, so it includes edits not yet saved
     * to the file.
     */
    public void loadHexClass() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            classFile.write(dos);
            dos.close();
            // The editor receives a new array made by toByteArray on each call.
            getHeClass().setData(bytes.toByteArray());
            getHeClass().setTitle(classFile.getClassName() + ".class");
            switchDisplayable(null, getHeClass());
        } catch (Throwable e) {
            alert(e);
        }
    }

    public void saveHexClass() {
        // The class is marked changed before parsing, so this happens even if the edited bytes
        // fail to parse.
        dirty = true;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(getHeClass()
                    .getData());
            DataInputStream dis = new DataInputStream(bytes);
            // The model is re-read from the edited bytes in place, so the assembler and
            // disassembler keep pointing to the same ClassFile object.
            classFile.read(dis);
            switchDisplayable(null, getLOptions());
        } catch (Throwable e) {
            // A parse failure shows the error and leads back to the explorer.
            alert(e);
        }
    }

    public HexEditorCanvas getHeClass() {
        if (hexClassEditor == null) {
            hexClassEditor = new HexEditorCanvas(null, getDisplay());
            hexClassEditor.setTitle("");
            hexClassEditor.addCommand(getCmdOk());
            hexClassEditor.addCommand(getCmdBack());
            hexClassEditor.setCommandListener(this);
            hexClassEditor.setFullScreenMode(true);
        }
        return hexClassEditor;
    }

    public Command getCmdAdd() {
        if (cmdAdd == null) {
            cmdAdd = new Command("Добавить", Command.ITEM, 0);
        }
        return cmdAdd;
    }

    /**
     * Removes by the selected row, which is the method index, then rebuilds the list.
     */
    public void removeMethod() {
        dirty = true;
        int idx = getLMethods().getSelectedIndex();
        classFile.removeMethod(idx);
        fillMethods();
        switchDisplayable(null, getLMethods());
    }

    /**
     * Removes by the selected row, which is the field index, then rebuilds the list.
     */
    public void removeField() {
        dirty = true;
        int idx = getLFields().getSelectedIndex();
        classFile.removeField(idx);
        fillFields();
        switchDisplayable(null, getLFields());
    }

    public Command getCmdRemove() {
        if (removeCommand == null) {
            removeCommand = new Command("Удалить", Command.ITEM, 0);
        }
        return removeCommand;
    }

    public Command getCmdNewClass() {
        if (newClassCommand == null) {
            newClassCommand = new Command("Новый класс", Command.ITEM, 0);
        }
        return newClassCommand;
    }

    /**
     * Fills the class form from the loaded class; the caller clears newItem so OK edits this
     * class.
     */
    public void loadClassProps() {
        String classname = classFile.getClassName();
        String superclass = classFile.getSuperClassName();
        boolean[] flags = classFile.getAccessFlags();
        getCgClassFlags().setSelectedFlags(flags);
        getTfClassName().setString(classname);
        getTfClassSuper().setString(superclass);
        switchDisplayable(null, getFClassProps());
    }

    public Form getFClassProps() {
        if (classPropsForm == null) {
            classPropsForm = new Form("Свойства", new Item[] { getCgClassFlags(),
                    getTfClassName(), getTfClassSuper() });
            classPropsForm.addCommand(getCmdOk());
            classPropsForm.addCommand(getCmdBack());
            classPropsForm.setCommandListener(this);
        }
        return classPropsForm;
    }

    /**
     * The five entries map in saveClassProps to Public 0x0001, Final 0x0010, Super 0x0020,
     * Interface 0x0200 and Abstract 0x0400; the preset Public and Super give 0x0021.
     */
    public ChoiceGroup getCgClassFlags() {
        if (classFlagsGroup == null) {
            classFlagsGroup = new ChoiceGroup("Флаги доступа", ChoiceGroup.MULTIPLE);
            classFlagsGroup.append("Public", null);
            classFlagsGroup.append("Final", null);
            classFlagsGroup.append("Super", null);
            classFlagsGroup.append("Interface", null);
            classFlagsGroup.append("Abstract", null);
            classFlagsGroup.setSelectedFlags(new boolean[] { true, false, true,
                    false, false });
        }
        return classFlagsGroup;
    }

    public TextField getTfClassName() {
        if (classNameField == null) {
            classNameField = new TextField("Имя", null, 32, TextField.ANY);
        }
        return classNameField;
    }

    public TextField getTfClassSuper() {
        if (classSuperField == null) {
            classSuperField = new TextField("Базовый класс", null, 32, TextField.ANY);
        }
        return classSuperField;
    }

    /**
     * Public, Final and Super together give 0x0001 | 0x0010 | 0x0020 = 0x0031.
     */
    public void saveClassProps() {
        dirty = true;
        String classname = getTfClassName().getString();
        String superclass = getTfClassSuper().getString();
        boolean[] flags = new boolean[5];
        getCgClassFlags().getSelectedFlags(flags);
        // process flags
        int access_flags = 0;
        if (flags[0])
            access_flags = access_flags | 0x0001;
        if (flags[1])
            access_flags = access_flags | 0x0010;
        if (flags[2])
            access_flags = access_flags | 0x0020;
        if (flags[3])
            access_flags = access_flags | 0x0200;
        if (flags[4])
            access_flags = access_flags | 0x0400;
        if (!newItem) {
            // Editing changes the loaded class in memory; the file changes only when saved.
            classFile.setAccessFlags(access_flags);
            classFile.setClassName(classname);
            classFile.setSuperClassName(superclass);
        } else {
            // The new file goes into the explorer's current directory, for example "/e:/src/" and
            // "main" give "/e:/src/main.class".
            String path = getExplorer().getCurrentDirectory() + classname + ".class";
            (new NewClassThread(this, path, access_flags, classname, superclass)).start();
        }
        // The options screen is shown at once, while a new class is still being built on its
        // thread.
        switchDisplayable(null, getLOptions());
        // Refreshes the listing so that a newly created class file can appear.
        getExplorer().refresh();
    }

    public void search() {
        // The first option ("from the beginning") starts the search at 0, otherwise it continues
        // from the caret. The second option passes case-insensitive matching.
        getCodeEditor().find(getTfSearch().getString(),
                getCgFindOptions().isSelected(0) ? 0 : getCodeEditor().getCaretPosition(),
                getCgFindOptions().isSelected(1));
        // The editor is shown again whether or not a match was found.
        switchDisplayable(null, getCodeEditor());
    }

    public Form getFSearch() {
        if (searchForm == null) {
            searchForm = new Form("Поиск", new Item[] { getTfSearch(), getCgFindOptions() });
            searchForm.addCommand(getCmdOk());
            searchForm.addCommand(getCmdBack());
            searchForm.setCommandListener(this);
        }
        return searchForm;
    }

    public TextField getTfSearch() {
        if (searchField == null) {
            searchField = new TextField("Что искать", null, 32, TextField.ANY);
        }
        return searchField;
    }

    /**
     * The order matters: search() reads item 0 as "from the beginning" and item 1 as "ignore
     * case".
     */
    public ChoiceGroup getCgFindOptions() {
        if (findOptionsGroup == null) {
            findOptionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            findOptionsGroup.append("С начала", null);
            findOptionsGroup.append("Игнорировать регистр", null);
            findOptionsGroup.setSelectedFlags(new boolean[] { false, false });
        }
        return findOptionsGroup;
    }

    public Command getCmdSearch() {
        if (searchCommand == null) {
            searchCommand = new Command("Поиск", Command.ITEM, 0);
        }
        return searchCommand;
    }

    /**
     * Rows are listed in interface order, so a row position is the interface index used for edit
     * and remove.
     */
    public void fillInterfaces() {
        getLInterfaces().deleteAll();
        for (int i = 0; i < classFile.getInterfacesCount(); i++) {
            getLInterfaces().addItem(classFile.getInterfaceName(i));
        }
        switchDisplayable(null, getLInterfaces());
    }

    public MenuList getLInterfaces() {
        if (interfacesList == null) {
            interfacesList = new MenuList();
            interfacesList.setTitle("Интерфейсы");
            interfacesList.addCommand(getCmdEdit());
            interfacesList.addCommand(getCmdAdd());
            interfacesList.addCommand(getCmdRemove());
            interfacesList.addCommand(getCmdBack());
            interfacesList.setCommandListener(this);
            // Selecting an interface opens it for editing.
            interfacesList.setSelectCommand(getCmdEdit());
        }
        return interfacesList;
    }

    public TextBox getTbInterface() {
        if (interfaceBox == null) {
            // Interface names are limited to 100 characters.
            interfaceBox = new TextBox("Интерфейс", null, 100, TextField.ANY);
            interfaceBox.addCommand(getCmdOk());
            interfaceBox.addCommand(getCmdBack());
            interfaceBox.setCommandListener(this);
        }
        return interfaceBox;
    }

    /**
     * Every error ends on the explorer once the alert is dismissed, leaving whichever editing
     * screen was open; the alert stays until the user closes it.
     */
    public void alert(Throwable e) {
        Alert alert = new Alert("Ошибка", e.toString(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        switchDisplayable(alert, getExplorer());
        e.printStackTrace();
    }

    /**
     * Called by the ClassFile observable. A null data value means loading or saving finished; after
     * loading from the file list the options screen is shown. Any other value is progress text
     * shown as a title.
     */
    public void update(ModelObservable obs, Object data) {
        // Notifications from any other observable are ignored.
        if (obs == classFile) {
            if (data == null) {
                // When titleOnOptions is false, the end of a load switches to the options screen;
                // in either case the title is reset to the file name.
                if (!titleOnOptions)
                    switchDisplayable(null, getLOptions());
                getLOptions().setTitle(
                        getExplorer().getSelectedPath().substring(
                                getExplorer().getSelectedPath().lastIndexOf('/') + 1));
            } else {
                if (!titleOnOptions) {
                    // Progress text goes to the explorer title during a load from the file list
                    // and to the options title otherwise.
                    getExplorer().setTitle(data.toString());
                } else {
                    getLOptions().setTitle(data.toString());
                }
            }
        }
    }

    /**
     * Returns a description chosen by the opcode's numeric value, followed by its full name, short
     * name and hex value; any value not listed below gets the "not used" text.
     */
    public String getOpcodeInfo(int opcode) {
        String fullName = Opcodes.getName(opcode, false);
        String basicName = Opcodes.getName(opcode, true);
        StringBuffer buf = new StringBuffer();

        switch (opcode) {
            case 0:
                buf.append("Не делает ничего");
                break;
            // Values 1 to 15 are the instructions that push a fixed constant.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                buf.append("Кладет на стек соответствующую константу");
                break;
            // Values 16 to 20 push a value taken from the instruction's operand.
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                buf.append("Кладет на стек свой параметр");
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                buf.append("Кладет на стек соответствующую переменную");
                break;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                buf.append("Кладет на стек элемент массива");
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
                buf
                        .append("Записывает со стека значение соответствующего элемента");
                break;
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
                buf.append("Записывает со стека элемент массива");
                break;
            case 87:
                buf.append("Снимает верхний элемент");
                break;
            case 88:
                buf.append("Снимает 2 верхних элемента");
                break;
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                buf
                        .append("Дублирует верхний(ие) элемент(ы) определенным образом");
                break;
            case 95:
                buf.append("Меняет два верхних элемента местами");
                break;
            case 96:
            case 97:
            case 98:
            case 99:
                buf.append("Сложение");
                break;
            case 100:
            case 101:
            case 102:
            case 103:
                buf.append("Вычитание");
                break;
            case 104:
            case 105:
            case 106:
            case 107:
                buf.append("Умножение");
                break;
            case 108:
            case 109:
            case 110:
            case 111:
                buf.append("Деление");
                break;
            case 112:
            case 113:
            case 114:
            case 115:
                buf.append("Остаток");
                break;
            case 116:
            case 117:
            case 118:
            case 119:
                buf.append("Унарный минус");
                break;
            case 120:
            case 121:
                buf.append("Сдвиг влево");
                break;
            case 122:
            case 123:
                buf.append("Сдвиг вправо");
                break;
            case 124:
            case 125:
                buf.append("Беззнаковый сдвиг вправо");
                break;
            case 126:
            case 127:
                buf.append("Побитовое И");
                break;
            case 128:
            case 129:
                buf.append("Побитовое ИЛИ");
                break;
            case 130:
            case 131:
                buf.append("Побитовое исключающее ИЛИ");
                break;
            case 132:
                buf.append("Увеличение локальной переменной");
                break;
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
                buf.append("Преобразование");
                break;
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
                buf.append("Сравнение");
                break;
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
                buf.append("Условия относительно 0");
                break;
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            // 198 and 199 are the null tests, grouped with the other conditional jumps.
            case 198:
            case 199:
                buf.append("Условия");
                break;
            case 167:
            // 200 is the wide form of the unconditional jump 167.
            case 200:
                buf.append("Безусловный переход");
                break;
            case 170:
            case 171:
                buf.append("Таблица выбора");
                break;
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                buf.append("Возврат");
                break;
            case 178:
            case 180:
                buf.append("Доступ к полю");
                break;
            case 179:
            case 181:
                buf.append("Запись поля");
                break;
            case 182:
            case 183:
            case 184:
            case 185:
                buf.append("Вызов метода");
                break;
            case 187:
                buf.append("Новый класс");
                break;
            case 188:
            case 189:
            case 197:
                buf.append("Новый массив");
                break;
            case 190:
                buf.append("Длина массива");
                break;
            case 191:
                buf.append("Выброс исключения");
                break;
            case 192:
                buf.append("Приведение типа");
                break;
            case 193:
                buf.append("Проверка типа");
                break;
            case 194:
            case 195:
                buf.append("syncronized");
                break;
            case 196:
                buf.append("Расширеная команда");
                break;
            default:
                buf.append("Не используется");
        }
        // For example, 96 gives the addition text followed by "0x60".
        buf.append("\nПолная форма: ").append(fullName).append("\nКраткая форма: ")
                .append(basicName).append("\nЧисловое значение: 0x").append(
                        Integer.toHexString(opcode));
        return buf.toString();
    }

    public Display getDisplay() {
        // The Display belongs to this MIDlet, so every call returns the display that
        // switchDisplayable changes.
        return Display.getDisplay(this);
    }

    /**
     * Clears the screen, runs destroyApp and then tells the platform that the MIDlet has ended.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp() {
        try {
            // After a pause, nothing is rebuilt; only the first start initialises.
            if (paused) {
                resumeMIDlet();
            } else {
                // A failure to load the icons shows an alert but does not stop startup.
                try {
                    classIcon = Image.createImage(new ResourceSource("/class.png"));
                    bakIcon = Image.createImage(new ResourceSource("/bak.png"));
                    Image.createImage(new ResourceSource("/zip.png"));
                } catch (Throwable e) {
                    alert(e);
                }

                // These objects have no getters, so they must be created here before startMIDlet
                // builds the explorer and any later screen adds them.
                opcodeField = new TextField("Опкод", "", 32, TextField.ANY);
                infoForm = new Form("Информация", new Item[] { opcodeField });
                infoForm.setCommandListener(this);
                infoForm.addCommand(getCmdOk());
                infoForm.addCommand(getCmdBack());
                opcodeCommand = new Command("Опкод", Command.ITEM, 0);
                autoCommand = new Command("Авто", Command.ITEM, 0);
                startMIDlet();
            }
            // Cleared after both the first start and a resume.
            paused = false;
        } catch (Throwable e) {
            // Any other startup failure is shown as an alert on top of the explorer.
            alert(e);
        }
    }

    public void pauseApp() {
        // The next startApp takes the resume path.
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Sets titleOnOptions to true, so later progress text goes to the options screen title, and
     * returns true.
     */
    static boolean setTitleOnOptions(ClassHacker hacker, boolean value) {
        hacker.titleOnOptions = true;
        return true;
    }

    /**
     * Package-level accessors that take the instance explicitly, giving other code in this package
     * access to private state.
     */
    static ClassFile getClassFile(ClassHacker hacker) {
        return hacker.classFile;
    }

    static boolean isNewItem(ClassHacker hacker) {
        return hacker.newItem;
    }

    /**
     * Clears newItem and returns false.
     */
    static boolean setNewItem(ClassHacker hacker, boolean value) {
        hacker.newItem = false;
        return false;
    }

    /**
     * Replaces the loaded model and returns it; the assembler and disassembler are set by the
     * accessors below.
     */
    static ClassFile setClassFile(ClassHacker hacker, ClassFile classFile) {
        hacker.classFile = classFile;
        return classFile;
    }

    static Assembler setAssembler(ClassHacker hacker, Assembler assembler) {
        hacker.assembler = assembler;
        return assembler;
    }

    static MethodDisassembler setDisassembler(ClassHacker hacker, MethodDisassembler disassembler) {
        hacker.disassembler = disassembler;
        return disassembler;
    }

}
