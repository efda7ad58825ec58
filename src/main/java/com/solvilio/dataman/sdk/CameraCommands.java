/*
 * Maps one scanner configuration command to calls on the BarcodeScanner decoder library and to
 * fields of a shared CameraConnector, and turns each GET or SET into a textual reply. Each
 * instance holds one command plus its fixed symbology or setting values and, for some commands, a
 * stored value that later GETs read back. The run method picks a branch by where the command's
 * enum ordinal falls in the boundary table commandGroups. Each branch checks how many values were
 * given and their ranges, then writes to the decoder library or the connector. A result of ""
 * means success and any other string is a reply code.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One command object per command definition; run is the only entry point that acts on it, and
 * several instances may write the same CameraConnector fields and decoder state.
 */
class CameraCommands extends CommonData
{
	/**
	 * Stored maximum length for the minimum-length command group, reported by GET and replaced by
	 * SET; starts at 40 until a SET changes it.
	 */
	private int mw_command_arg3 = 40;
	/**
	 * ON/OFF part of the minimum-length reply; it starts as ON, and SET replaces it with whether
	 * arg1 was 1.
	 */
	private boolean minlen_state_ON_OFF = true;
	private CameraConnector cameraConnector;
	public final DmccCommands command;
	/**
	 * Cached ordinal of command, compared against the commandGroups boundaries to choose a branch
	 * in run.
	 */
	public final int commandOrdinal;
	/**
	 * Symbology or group value passed as the first argument to most decoder calls; a few commands
	 * use it as a fixed first coordinate instead.
	 */
	public final int mw_command_arg1;
	/**
	 * Not final: for commands such as LIGHT_AIMER, DECODER_EFFORT, UPC_EAN_SUPPLEMENT or the
	 * minimum length, SET overwrites it and GET reports it back, so it holds this instance's
	 * current value rather than only the value it was built with.
	 */
	public int mw_command_arg2;
	public final boolean gets;
	public final boolean sets;
	public final boolean defaults;
	public final boolean resets;
	/**
	 * Number of default values given to the constructor, from 0 to 3; defaults that were not given
	 * stay -1.
	 */
	public final int arg_count;
	/**
	 * DEVICE_ID GET replies with this value, so it stays -1 unless the four-argument-or-more
	 * constructor supplied it.
	 */
	public final int default1;
	public final int default2;
	public final int default3;
	
	
	/**
	 * Constructor with no defaults: arg_count becomes 0 and all three defaults are -1. command
	 * must be non-null because its ordinal is read at once.
	 */
	CameraCommands(CameraConnector cameraConnector, DmccCommands command, int symbology, int value, boolean gets, boolean sets, boolean defaults, boolean resets){
		super(cameraConnector);
		this.cameraConnector = cameraConnector;
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = symbology;
		this.mw_command_arg2 = value;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 0;
		this.default1 = -1;
		this.default2 = -1;
		this.default3 = -1;
	}
	
	
	/**
	 * Same as the base constructor but records one default, so arg_count is 1.
	 */
	CameraCommands(CameraConnector cameraConnector, DmccCommands command, int symbology, int value, boolean gets, boolean sets, boolean defaults, boolean resets, int default1){
		super(cameraConnector);
		this.cameraConnector = cameraConnector;
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = symbology;
		this.mw_command_arg2 = value;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 1;
		this.default1 = default1;
		this.default2 = -1;
		this.default3 = -1;
	}
	
	
	/**
	 * Records two defaults; arg_count is 2 and default3 stays -1.
	 */
	CameraCommands(CameraConnector cameraConnector, DmccCommands command, int symbology, int value, boolean gets, boolean sets, boolean defaults, boolean resets, int default1, int default2){
		super(cameraConnector);
		this.cameraConnector = cameraConnector;
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = symbology;
		this.mw_command_arg2 = value;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 2;
		this.default1 = default1;
		this.default2 = default2;
		this.default3 = -1;
	}
	
	
	/**
	 * Records all three defaults; arg_count is 3.
	 */
	CameraCommands(CameraConnector cameraConnector, DmccCommands command, int symbology, int value, boolean gets, boolean sets, boolean defaults, boolean resets, int default1, int default2, int default3){
		super(cameraConnector);
		this.cameraConnector = cameraConnector;
		this.command = command;
		this.commandOrdinal = command.ordinal();
		this.mw_command_arg1 = symbology;
		this.mw_command_arg2 = value;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 3;
		this.default1 = default1;
		this.default2 = default2;
		this.default3 = default3;
	}
	
	
	/**
	 * True only when every bit of symbology is set in the active-code mask. Example: with active
	 * mask 6 (binary 110), symbology 2 gives true and symbology 1 gives false.
	 */
	private boolean isBarcodeSymbologyActive(int symbology){
		return ((BarcodeScanner.MWBgetActiveCodes() & symbology) == symbology);
	}
	
	
	/**
	 * Same all-bits test applied to the subcode mask of one symbology, so a subcode value with
	 * several bits is ON only if all of them are active.
	 */
	private boolean isBarcodeSymbologySubcodeActive(int symbology, int subcode){
		return ((BarcodeScanner.MWBgetActiveSubcodes(symbology) & subcode) == subcode);
	}
	
	
	/**
	 * Symbology values whose main on/off state follows their subcodes; setSymbologySubcode
	 * consults this list after changing a subcode.
	 */
	private final ArrayList<Integer> typesThatAreToggledBySubtypes = new ArrayList<Integer>(
			Arrays.asList(
					256,
					32768,
					64
					));
	
	
	/**
	 * All-bits test on the flag mask of a symbology; used for check-character, ASCII and
	 * conversion settings that are stored as decoder flags.
	 */
	public final boolean isBarcodeSymbologySettingActive(int symbology, int setting){
		return ((BarcodeScanner.MWBgetFlags(symbology) & setting) == setting);
	}
	
	
	/**
	 * The subcode is changed first, and only afterwards is the mask re-read, so disabling the last
	 * subcode sees 0 and turns the symbology off. Example: a listed symbology with two active
	 * subcodes stays enabled after one is disabled and is disabled only after the second goes.
	 */
	public void setSymbologySubcode(int symbology, int subcode, boolean active){
		if (active)
			BarcodeScanner.MWBenableSubcode(symbology, subcode);
		else
			BarcodeScanner.MWBdisableSubcode(symbology, subcode);
		
		// These symbologies are switched on with any subcode and off when no subcode is left
		if (typesThatAreToggledBySubtypes.contains(symbology)){
			// Enabling any subcode also enables the symbology, even if it was off before.
			if (active)
				BarcodeScanner.MWBenableCode(symbology);
			else if (BarcodeScanner.MWBgetActiveSubcodes(symbology) == 0){
				BarcodeScanner.MWBdisableCode(symbology);
			}
		}
	}
	

	/**
	 * Clears each listed flag on the symbology; an empty array does nothing and a null array
	 * throws NullPointerException in the enhanced for loop.
	 */
	public static void disableAllFlags(int symbology, int[] flags){
		for (int flag : flags)
		{
			BarcodeScanner.MWBdisableFlag(symbology, flag);
		}
	}
	
	
	// Runs the command with the given arguments; arg4 is the number of values given (-1 if unknown).
	// Returns "" on success or an error code.
	public String run(Operation operation, int arg1, int arg2, int arg3, int arg4){
		// Stays "" unless a branch sets an error code or a GET value; an operation or command that
		// matches no case below therefore also returns "".
		String reply = "";
		
		// Symbology on/off
		if (commandOrdinal >= 0 && commandGroups[0] > commandOrdinal){
			if (operation == Operation.GET){
				// GET takes no values: arg4 of 0 or any negative number passes, and any positive
				// count gives "102".
				if (arg4 <= 0){
					final boolean symbologyOn;
					// For symbology value 64 the ON/OFF state is read from the subcode stored in
					// mw_command_arg2, not from the active-code mask, matching how SET switches it
					// below.
					if (mw_command_arg1 == 64) 
						symbologyOn = isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2);
					else
						symbologyOn = isBarcodeSymbologyActive(mw_command_arg1);
					reply = (symbologyOn) ? "ON" : "OFF";
				}
				else
					reply = "102";
			}	
			else if (operation == Operation.SET){
				// SET needs exactly one value, or -1 when the count is unknown; other counts give
				// "102".
				if (arg4 == -1 || arg4 == 1){
					// Only arg1 equal to 1 turns the symbology on; 0 or any other value turns it
					// off.
					if (arg1 == 1){
						// This symbology is switched through its subcode
						if (mw_command_arg1 != 64)
							BarcodeScanner.MWBenableCode(mw_command_arg1);
						else
							setSymbologySubcode(mw_command_arg1, mw_command_arg2, true);
					}
					else {
						if (mw_command_arg1 != 64)
							BarcodeScanner.MWBdisableCode(mw_command_arg1);
						else
							setSymbologySubcode(mw_command_arg1, mw_command_arg2, false);
					}
				}
				else
					reply = "102";
			}
		}
		// Symbology subcodes on/off
		else if (commandOrdinal >= commandGroups[0] && commandGroups[1] > commandOrdinal){
			if (operation == Operation.GET){
				if (arg4 <= 0){
					if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
						reply = "ON";
					else
						reply = "OFF";
				}
				else
					reply = "102";
			}
			else if (operation == Operation.SET){
				// Going through setSymbologySubcode means that symbologies in
				// typesThatAreToggledBySubtypes are also switched on or off as a whole.
				if (arg4 == -1 || arg4 == 1)
					setSymbologySubcode(mw_command_arg1, mw_command_arg2, (arg1 == 1));
				else
					reply = "102";
			}
		}
		// Check characters
		else if (commandOrdinal >= commandGroups[1] && commandGroups[2] > commandOrdinal) {
			if (operation == Operation.GET){
				if (arg4 <= 0){
					switch (command){
					case C39_CHKCHAR:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
						
					case I2O5_CHKCHAR:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
						
					case C93_ASCII:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
					
					case C39_ASCII:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
						
					// The numeric options in this switch are not read from the decoder; GET
					// reports the value last stored in this instance by SET, or the constructor
					// value if none was set.
					case UPC_EAN_SUPPLEMENT:
						reply = String.valueOf(this.mw_command_arg2);
						break;
						
					case MSI_CHKCHAR_OPTION:
						reply = String.valueOf(this.mw_command_arg2);
						break;
					
					case C11_CHKCHAR_OPTION:
						reply = String.valueOf(this.mw_command_arg2);
						break;
					}
				}
				else
					reply = "102";
			}
			else if (operation == Operation.SET){
				if (arg4 == -1 || arg4 == 1){
					boolean boolValue = (arg1 == 1);
					switch (command){
					case C39_CHKCHAR:
						if (boolValue)
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						else
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						break;
						
					case I2O5_CHKCHAR:
						if (boolValue)
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						else
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						break;
						
					case C93_ASCII:
						if (boolValue)
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						else
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						break;
					
					case C39_ASCII:
						if (boolValue)
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						else
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						break;
						
					case UPC_EAN_SUPPLEMENT:
						// Accepts 0 to 4; any nonzero value disables flag 1 on the symbology and 0
						// enables it. Example: arg1 2 stores 2 and disables the flag.
						if (arg1 >=0 && arg1 <=4){
							this.mw_command_arg2 = arg1;
							if (this.mw_command_arg2 > 0)
								BarcodeScanner.MWBdisableFlag(mw_command_arg1, 1);
							else
								BarcodeScanner.MWBenableFlag(mw_command_arg1, 1);
						}
						else
							reply = "102";
						break;
						
					case MSI_CHKCHAR_OPTION:
						// arg1 from 0 to 5 is stored and then used as an index into the
						// MSI_CHKCHAR_OPTION flag array.
						if (arg1 >=0 && arg1 <=5){
							boolean check_state = CommonData.MSI_CHKCHAR_STATE;
							this.mw_command_arg2 = arg1;
							// Every option flag is cleared before one is set, so at most one
							// option flag from the array stays enabled; when MSI_CHKCHAR_STATE is
							// false all of them end up cleared while the chosen index is still
							// stored.
							disableAllFlags(mw_command_arg1, CommonData.MSI_CHKCHAR_OPTION);
							if (check_state)
								BarcodeScanner.MWBenableFlag(mw_command_arg1, MSI_CHKCHAR_OPTION[this.mw_command_arg2]);
						}
						else
							reply = "102";
						break;
						
					case C11_CHKCHAR_OPTION:
						// Same clear-then-set pattern as the MSI case, with only indexes 0 and 1
						// accepted and C11_CHKCHAR_STATE deciding whether a flag is enabled.
						if (arg1 == 0 || arg1 == 1){
							boolean check_state = CommonData.C11_CHKCHAR_STATE;
							this.mw_command_arg2 = arg1;
							disableAllFlags(mw_command_arg1, CommonData.C11_CHKCHAR_OPTION);
							if (check_state)
								BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[this.mw_command_arg2]);
						}
						else
							reply = "102";
						break;
						
					}
				}
				else
					reply = "102";
			}
		}
		// Minimum length: ON/OFF, minimum, maximum
		else if (commandOrdinal >= commandGroups[2] && commandGroups[3] > commandOrdinal) {
			boolean boolValue = (arg1 == 1);
			if (operation == Operation.GET){
				if (arg4 <= 0)
					reply = (minlen_state_ON_OFF ? "ON" : "OFF") + " " + this.mw_command_arg2 + " " + this.mw_command_arg3;
				else
					reply = "102";
			}
			else if (operation == Operation.SET){
				// Needs three values (or an unknown count) with 2 <= minimum <= maximum <= 50.
				// Example: arg2 5 and arg3 3 fail because the maximum is below the minimum and
				// give "102"; nothing is stored in that case.
				if ((arg4 == -1 || arg4 == 3) && arg2 >= 2 && arg2 <= 50 && arg3 >= arg2 && arg3 <= 50){
					minlen_state_ON_OFF = boolValue;
					this.mw_command_arg2 = arg2;
					this.mw_command_arg3 = arg3;
					// Only the minimum goes to the decoder; OFF is expressed as a minimum length
					// of 0, while the entered minimum is kept in mw_command_arg2 for the next GET.
					if (boolValue)
						BarcodeScanner.MWBsetMinLength(mw_command_arg1, arg2);
					else
						BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
				}
				else
					reply = "102";
			}
		}
		// Firmware version, decoder effort and 1D orientation
		else if (commandOrdinal >= commandGroups[3] && commandGroups[4] > commandOrdinal) {
			if (operation == Operation.GET){
				if (arg4 <= 0){
					switch (command){
					case DECODER_1D_SYMBOLORIENTATION:
						reply = String.valueOf(this.mw_command_arg2);
						break;
						
					case DECODER_EFFORT:
						reply = String.valueOf(this.mw_command_arg2);
						break;
						
					case DEVICE_FIRMWARE_VER:
						reply = libVersion;
						break;
					}
				}
				else
					reply = "102";
			}
			else if (operation == Operation.SET){
				switch (command){
				case DECODER_1D_SYMBOLORIENTATION:
					// arg1 from 0 to 3 is stored and used as an index into the
					// DECODER_1D_SYMBOLORIENTATION array to pick the direction value passed to
					// MWBsetDirection.
					if ((arg4 == -1 || arg4 == 1) && arg1 >= 0 && arg1 <= 3){
						this.mw_command_arg2 = arg1;
						BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[this.mw_command_arg2]);
					}
					else
						reply = "102";
					break;
					
				case DECODER_EFFORT:
					// Effort 1 to 5 is written in three places: the connector's param_effortLevel,
					// this instance's stored value and the decoder level.
					if ((arg4 == -1 || arg4 == 1) && arg1 >= 1 && arg1 <= 5){
						this.cameraConnector.param_effortLevel = arg1;
						this.mw_command_arg2 = arg1;
						BarcodeScanner.MWBsetLevel(this.mw_command_arg2);
					}
					else
						reply = "102";
					break;
					
				case DEVICE_FIRMWARE_VER:
					// Read-only
					reply = "101";
					break;
				}
			}
		}
		// Trigger, light, image, device, communication, beep and multicode options
		else if (commandOrdinal >= commandGroups[4] && commandGroups[5] > commandOrdinal) {
			if (operation == Operation.GET){
				switch (command){
					case TRIGGER_TYPE:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_triggerType);
						else
							reply = "102";
						break;
									
					case LIGHT_AIMER:
						if (arg4 <= 0)
							reply = String.valueOf(this.mw_command_arg2);
						else
							reply = "102";
						break;
									
					case LIGHT_AIMER_TIMEOUT:
						if (arg4 <= 0)
							reply = String.valueOf(this.mw_command_arg2);
						else
							reply = "102";
						break;
					
					case IMAGE_FORMAT:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_imageFormat);
						else
							reply = "102";
						break;
									
					case IMAGE_QUALITY:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_jpegQuality);
						else
							reply = "102";
						break;
									
					case IMAGE_SIZE:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_imageSize);
						else
							reply = "102";
						break;
									
					case DATA_RESULT_TYPE:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_resultType);
						else
							reply = "102";
						break;
									
					case DEVICE_ID:
						if (arg4 <= 0)
							reply = String.valueOf(this.default1);
						else
							reply = "102";
						break;
									
					case DEVICE_NAME:
						if (arg4 <= 0)
							reply = CommonData.deviceName;
						else
							reply = "102";
						break;
									
					case DEVICE_SERIAL_NUMBER:
						if (arg4 <= 0)
							reply = BarcodeScanner.MWBgetDeviceID();
						else
							reply = "102";
						break;
									
					case FOCUS_FOCUSTIME:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_focusTime / 1000);
						else
							reply = "102";
						break;
									
					case DECODER_MAX_SCAN_TIMEOUT:
						// Same scaling as the focus time: param_timeout of 30000 is reported as
						// "30".
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_timeout / 1000);
						else
							reply = "102";
						break;
									
					case COM_DMCC_RESPONSE:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_dmcc_response);
						else
							reply = "102";
						break;
									
					case COM_DMCC_HEADER:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_dmcc_header);
						else
							reply = "102";
						break;
									
					case BEEP_GOOD:
						if (arg4 <= 0)
							reply = this.cameraConnector.numberOfBeeps + " " + this.cameraConnector.beepPitch;
						else
							reply = "102";
						break;
						
					case SYMBOL_MICROPDF417:
						if (arg4 > 0)
							reply = "102";
						else if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
							
					case MULTICODE_NUMBER_OF_CODES:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_numberOfCodes);
						else
							reply = "102";
						break;
								
					case MULTICODE_ALLOW_PARTIAL:
						if (arg4 <= 0)
							reply = (this.cameraConnector.param_allowPartial) ? "ON" : "OFF";
						else
							reply = "102";
						break;
								
					case MULTICODE_ALLOW_REREAD:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_allowReRead);
						else
							reply = "102";
						break;
								
					// Unlike the other GETs in this branch, this one takes exactly one value, so
					// arg4 must be 1 or -1.
					case MULTICODE_MAX_NUMBER_OF_CODES:
						// Takes the code group as its one argument
						if (arg4 != -1 && arg4 != 1){
							reply = "102";
							break;
						}
						// Group 0 reports the overall code count; groups 1, 2, 3 and 5 report
						// their per-group maxima, and 4 or any other value falls to the default
						// and gives "102".
						switch (arg1){
							case 0:
								reply = String.valueOf(this.cameraConnector.param_numberOfCodes);
								break;
							
							case 1:
								reply = String.valueOf(this.cameraConnector.param_max_DM);
								break;
							
							case 2:
								reply = String.valueOf(this.cameraConnector.param_max_QR_Maxi_Aztec);
								break;
							
							case 3:
								reply = String.valueOf(this.cameraConnector.param_max_1D_Stacked_Postal);
								break;
							
							case 5:
								reply = String.valueOf(this.cameraConnector.param_max_DotCode);
								break;
							
							default:
								reply = "102";
						}
						break;
						
					case SYMBOL_TELEPEN:
						if (arg4 > 0)
							reply = "102";
						else if (isBarcodeSymbologyActive(mw_command_arg1))
							reply = "ON";
						else
							reply = "OFF";
						break;
						
				}
			}
			else if (operation == Operation.SET){
				switch (command){
				case TRIGGER_TYPE:
					// Only trigger types 2 and 5 are accepted; any other value leaves the stored
					// type unchanged and gives "102".
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 == 2 || arg1 == 5)
						this.cameraConnector.param_triggerType = arg1;
					else
						reply = "102";
					break;
							
				case LIGHT_AIMER:
					// The aimer setting and its timeout are stored only in this instance's
					// mw_command_arg2; no decoder or connector call happens here.
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 == 0 || arg1 == 1)
						this.mw_command_arg2 = arg1;
					else
						reply = "102";
					break;
							
				case LIGHT_AIMER_TIMEOUT:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 600)
						this.mw_command_arg2 = arg1;
					else
						reply = "102";
					break;
					
				case IMAGE_FORMAT:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 2)
						this.cameraConnector.param_imageFormat = arg1;
					else
						reply = "102";
					break;
							
				case IMAGE_QUALITY:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 100)
						this.cameraConnector.param_jpegQuality = arg1;
					else
						reply = "102";
					break;
							
				case IMAGE_SIZE:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 3)
						this.cameraConnector.param_imageSize = arg1;
					else
						reply = "102";
					break;
							
				// No range check is made; any arg1 is stored as the result type when the count is
				// right.
				case DATA_RESULT_TYPE:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else
						this.cameraConnector.param_resultType = arg1;
					break;
							
				case DEVICE_ID:
					reply = "101";
					break;
							
				case FOCUS_FOCUSTIME:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 10){
						// 0 to 10 is stored as 0 to 10000. It is also copied into
						// SolvilioCameraManager.REFOCUSING_DELAY so the camera manager uses the new
						// value.
						this.cameraConnector.param_focusTime = arg1 * 1000;
						SolvilioCameraManager.REFOCUSING_DELAY = this.cameraConnector.param_focusTime;
					}
					else
						reply = "102";
					break;
							
				case DEVICE_SERIAL_NUMBER:
					reply = "101";
					break;
							
				case DECODER_MAX_SCAN_TIMEOUT:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 120)
						this.cameraConnector.param_timeout = arg1 * 1000;
					else
						reply = "102";
					break;
					
				case COM_DMCC_RESPONSE:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 2)
						this.cameraConnector.param_dmcc_response = arg1;
					else
						reply = "102";
					break;
							
				case COM_DMCC_HEADER:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 2)
						this.cameraConnector.param_dmcc_header = arg1;
					else
						reply = "102";
					break;
							
				// Takes two values: arg1 is the beep count from 0 to 3 and arg2 the pitch from 0
				// to 2; either one out of range leaves both unchanged.
				case BEEP_GOOD:
					if (arg4 != -1 && arg4 != 2)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 3 && arg2>= 0 && arg2 <= 2){
						this.cameraConnector.numberOfBeeps = arg1;
						this.cameraConnector.beepPitch = arg2;
					}
					else
						reply = "102";
					break;
					
				case SYMBOL_MICROPDF417:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else
						setSymbologySubcode(mw_command_arg1, mw_command_arg2, (arg1 == 1));
					break;
							
				case MULTICODE_NUMBER_OF_CODES:
					// The total code count must be 1 to 255; afterwards every per-group maximum is
					// lowered to at most this total. Example: total 3 with param_max_DM 5 sets
					// param_max_DM to 3, while a param_max_DM of 2 is kept.
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 1 && arg1 <= 255){
						this.cameraConnector.param_numberOfCodes = arg1;
						if (this.cameraConnector.param_max_DM > this.cameraConnector.param_numberOfCodes){
							this.cameraConnector.param_max_DM = this.cameraConnector.param_numberOfCodes;
						}
						if (this.cameraConnector.param_max_QR_Maxi_Aztec > this.cameraConnector.param_numberOfCodes){
							this.cameraConnector.param_max_QR_Maxi_Aztec = this.cameraConnector.param_numberOfCodes;
						}
						if (this.cameraConnector.param_max_1D_Stacked_Postal > this.cameraConnector.param_numberOfCodes){
							this.cameraConnector.param_max_1D_Stacked_Postal = this.cameraConnector.param_numberOfCodes;
						}
						if (this.cameraConnector.param_max_DotCode > this.cameraConnector.param_numberOfCodes){
							this.cameraConnector.param_max_DotCode = this.cameraConnector.param_numberOfCodes;
						}
						// Flag 256 on symbology 0 is enabled only when more than one code is
						// requested and disabled for a count of 1, so it tracks the count just
						// stored.
						if (this.cameraConnector.param_numberOfCodes > 1)
							BarcodeScanner.MWBenableFlag(0, 256);
						else
							BarcodeScanner.MWBdisableFlag(0, 256);
					}
					else
						reply = "102";
					break;
								
				case MULTICODE_ALLOW_PARTIAL:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else{
						// Any arg1 other than 1 stores false.
						this.cameraConnector.param_allowPartial = (arg1 == 1);
					}
					break;
								
				case MULTICODE_ALLOW_REREAD:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 0 && arg1 <= 100)
						this.cameraConnector.param_allowReRead = arg1;
					else
						reply = "102";
					break;
								
				case MULTICODE_MAX_NUMBER_OF_CODES:
					// Takes two values, the group in arg1 and the count in arg2; group 0 with
					// count 0 is rejected so the total never becomes 0 through this path.
					if (arg4 != -1 && arg4 != 2)
						reply = "102";
					else if (arg1 < 0 || arg1 > 5 || arg2 < 0 || arg2 > 255 || (arg1 == 0 && arg2 == 0))
						reply = "102";
					else {
						switch (arg1){
							case 0:
								// Group 0 repeats the MULTICODE_NUMBER_OF_CODES logic, clamping
								// each group maximum and updating flag 256 to match the new total.
								this.cameraConnector.param_numberOfCodes = arg2;
								if (this.cameraConnector.param_max_DM > this.cameraConnector.param_numberOfCodes){
									this.cameraConnector.param_max_DM = this.cameraConnector.param_numberOfCodes;
								}
								if (this.cameraConnector.param_max_QR_Maxi_Aztec > this.cameraConnector.param_numberOfCodes){
									this.cameraConnector.param_max_QR_Maxi_Aztec = this.cameraConnector.param_numberOfCodes;
								}
								if (this.cameraConnector.param_max_1D_Stacked_Postal > this.cameraConnector.param_numberOfCodes){
									this.cameraConnector.param_max_1D_Stacked_Postal = this.cameraConnector.param_numberOfCodes;
								}
								if (this.cameraConnector.param_max_DotCode > this.cameraConnector.param_numberOfCodes){
									this.cameraConnector.param_max_DotCode = this.cameraConnector.param_numberOfCodes;
								}
								if (this.cameraConnector.param_numberOfCodes > 1)
									BarcodeScanner.MWBenableFlag(0, 256);
								else
									BarcodeScanner.MWBdisableFlag(0, 256);
								break;
							
							case 1:
								// A group maximum may not exceed the current total; a larger value
								// gives "104" and leaves the old maximum. Example: with total 4,
								// setting group 1 to 6 replies "104".
								if (arg2 <= this.cameraConnector.param_numberOfCodes)
									this.cameraConnector.param_max_DM = arg2;
								else
									reply = "104";
								break;
							
							case 2:
								if (arg2 <= this.cameraConnector.param_numberOfCodes)
									this.cameraConnector.param_max_QR_Maxi_Aztec = arg2;
								else
									reply = "104";
								break;
							
							case 3:
								if (arg2 <= this.cameraConnector.param_numberOfCodes)
									this.cameraConnector.param_max_1D_Stacked_Postal = arg2;
								else
									reply = "104";
								break;
							
							case 5:
								if (arg2 <= this.cameraConnector.param_numberOfCodes)
									this.cameraConnector.param_max_DotCode = arg2;
								else
									reply = "104";
								break;
							
							default:
								reply = "102";
						}
					}
					break;
							
				case SYMBOL_TELEPEN:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 == 1)
						BarcodeScanner.MWBenableCode(mw_command_arg1);
					else
						BarcodeScanner.MWBdisableCode(mw_command_arg1);
					break;
				
				case LIGHT_INTERNAL_ENABLE:
					// The value is applied only when param_cameraMode is 0 or 3; in other modes
					// the command still returns "" but param_startWithFlash is left as it was.
					if (arg4 == -1 || arg4 == 1){
						boolean boolOn = (arg1 == 1);
						if (this.cameraConnector.param_cameraMode == 0 || this.cameraConnector.param_cameraMode == 3)
							this.cameraConnector.param_startWithFlash = boolOn;
					}
					else
						reply = "102";
					break;
						
				}
			}
			else if (operation == Operation.OTHER) {
				// These two commands are not carried out here and always reply "501".
				switch (command){
						
					case TRIGGER:
						reply = "501";
						break;
						
					case BEEP:
						reply = "501";
						break;				
				}
			}
		}
		// Decoder, target and camera options
		else if (commandOrdinal >= commandGroups[5] && commandGroups[6] > commandOrdinal) {
			if (operation == Operation.GET){
				switch (command){
					// GET returns the reread time exactly as stored, while the decoder receives it
					// in whole units after integer division by 1000 at SET time.
					case DECODER_REREAD_TIME:
						if (arg4 <= 0)
							reply = String.valueOf(this.cameraConnector.param_duplicates_timeout);
						else
							reply = "102";
						break;
						
					case SYMBOL_4STATE_AUS:
						if (arg4 > 0)
							reply = "102";
						else if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
						
					case DATABAR_GROUP:
						if (arg4 > 0)
							reply = "102";
						else if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
						
					case SYMBOL_C39_CONVERT_TO_C32:
						if (arg4 > 0)
							reply = "102";
						else if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
							reply = "ON";
						else
							reply = "OFF";
						break;
				}
			}
			else if (operation == Operation.SET){
				boolean boolValue = (arg1 == 1);
				switch (command){
				case DECODER_REREAD_TIME:
					// Accepts 0 to 10000; the decoder gets arg1 / 1000, so 2500 becomes 2 and
					// anything under 1000 becomes 0.
					if ((arg4 == -1 || arg4 == 1) && arg1 >= 0 && arg1 <= 10000){
						this.cameraConnector.param_duplicates_timeout = arg1;
						BarcodeScanner.MWBsetDuplicatesTimeout(this.cameraConnector.param_duplicates_timeout / 1000);
					}
					else
						reply = "102";
					break;
					
				case SYMBOL_4STATE_AUS:
					if (arg4 == -1 || arg4 == 1)
						setSymbologySubcode(mw_command_arg1, mw_command_arg2, boolValue);
					else
						reply = "102";
					break;
					
				case DATABAR_GROUP:
					if (arg4 == -1 || arg4 == 1)
						setSymbologySubcode(mw_command_arg1, mw_command_arg2, boolValue);
					else
						reply = "102";
					break;
					
				case SYMBOL_C39_CONVERT_TO_C32:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (boolValue)
						BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
					else
						BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
					break;
					
				case DECODER_THREADS_USED:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else if (arg1 >= 1 && arg1 <= this.cameraConnector.MAX_THREADS)
						this.cameraConnector.param_maxThreads = arg1;
					else
						this.cameraConnector.param_maxThreads = this.cameraConnector.MAX_THREADS;
					break;
					
				case DECODER_TARGET_DECODING:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else
						this.cameraConnector.param_targetDecodingEnabled = boolValue;
					break;
					
				case DECODER_CENTERING_WINDOW:
					// Needs four values, but only three come from the arguments; the remaining
					// position is fixed for each command instance.
					if (arg4 != -1 && arg4 != 4)
						reply = "102";
					else {
						// The left position is taken from the command definition
						this.cameraConnector.param_targetDecodingLeftPosition = this.mw_command_arg1;
						this.cameraConnector.param_targetDecodingTopPosition = arg1;
						this.cameraConnector.param_targetDecodingWidth = arg2;
						this.cameraConnector.param_targetDecodingHeight = arg3;
					}
					break;
					
				case DECODER_DISPLAY_TARGET:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else
						this.cameraConnector.param_displayTargetEnabled = boolValue;
					break;
					
				case DECODER_ROI_PERCENT:
					if (arg4 != -1 && arg4 != 4)
						reply = "102";
					else {
						// The first ROI entry comes from mw_command_arg1 and the rest from the
						// three arguments, in that order.
						int[] roi = {this.mw_command_arg1, arg1, arg2, arg3};
						// Without a partialView the ROI is dropped and the reply is still ""; the
						// connector's usePercentageROI decides how the four numbers are read.
						if (this.cameraConnector.partialView != null)
							this.cameraConnector.partialView.setDecoderROI(roi, this.cameraConnector.usePercentageROI, true);
					}
					break;
					
				case CAMERA_ZOOM:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else
						this.cameraConnector.zoomLevel = arg1;
					break;
					
				case CAMERA_ZOOM_PERCENT:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else {
						// Both zoom levels receive the same value, so a later read of either
						// returns arg1.
						this.cameraConnector.param_ZoomLevel1 = arg1;
						this.cameraConnector.param_ZoomLevel2 = arg1;
					}
					break;
					
				case DECODER_USE_CENTERING:
					if (arg4 != -1 && arg4 != 1)
						reply = "102";
					else
						this.cameraConnector.param_targetDecodingUseCentering = boolValue;
					break;
				}
			}
		}
		// Extended symbology options
		else if (commandOrdinal >= commandGroups[6]) {
			if (operation == Operation.GET){
				if (arg4 <= 0){
					switch (command){
						// Quiet-zone sizes are read live from the decoder parameter named by
						// mw_command_arg1 and mw_command_arg2, not from any cached value.
						case C25_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case C11_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case MSI_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case CODABAR_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case I205_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case C128_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case C39_QZ_SIZE:
							reply = String.valueOf(BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2));
							break;
							
						case QR_MODEL2:
							if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
								reply = "ON";
							else
								reply = "OFF";
							break;
							
						case QR_MICRO:
							if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case C11_VERIFICATION:
							// ON only when the parameter is exactly 1; 0 or any other value reads
							// as OFF.
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case C25_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case C39_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case I2O5_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case CODABAR_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case MSI_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case C128_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case C93_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case DATABAR_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case UPC_EAN_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case TELEPEN_VERIFICATION:
							if (BarcodeScanner.MWBgetParam(mw_command_arg1, mw_command_arg2) == 1)
								reply = "ON";
							else
								reply = "OFF";
							break;
								
						case TELEPEN_FORCE_NUMERIC:
							if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
								reply = "ON";
							else
								reply = "OFF";
							break;
					}
				}
				else
					reply = "102";
			}	
			else if (operation == Operation.SET){
				// Every SET in this group takes one value; the count is checked once here for all
				// cases.
				if (arg4 == -1 || arg4 == 1){
					switch (command){
						case QR_MODEL2:
							setSymbologySubcode(mw_command_arg1, mw_command_arg2, (arg1 == 1));
							break;
								
						case QR_MICRO:
							setSymbologySubcode(mw_command_arg1, mw_command_arg2, (arg1 == 1));
							break;
								
						case C11_QZ_SIZE:
							// Quiet-zone sizes must be 0 to 100 inclusive; the parameter is only
							// written when the value is in range.
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case C25_QZ_SIZE:
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case C39_QZ_SIZE:
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case I205_QZ_SIZE:
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case CODABAR_QZ_SIZE:
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case C128_QZ_SIZE:
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case MSI_QZ_SIZE:
							if (arg1 < 0 || arg1 > 100)
								reply = "102";
							else
								BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, arg1);
							break;
								
						case C11_VERIFICATION:
							// arg1 1 stores 1 and any other value stores 0, which the GET above
							// reads back as ON or OFF.
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case C25_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case C39_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case I2O5_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case CODABAR_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case MSI_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case C128_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case C93_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case DATABAR_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case UPC_EAN_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
								
						case TELEPEN_VERIFICATION:
							BarcodeScanner.MWBsetParam(mw_command_arg1, mw_command_arg2, (arg1 == 1) ? 1 : 0);
							break;
							
						case TELEPEN_FORCE_NUMERIC:
							if (arg1 == 1)
								BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
							else
								BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
							break;
							
					}
				}
				else
					reply = "102";
			}
		}
		
		// Callers receive "" for success or for an unhandled command, otherwise the GET value or
		// one of the reply codes set above.
		return reply;
	}

}
