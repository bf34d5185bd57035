/*
 * Turns Bluetooth read results, write acknowledgements and errors into OTA state changes, listener
 * callbacks and follow-up requests on the OtaUpdateManager singleton. The holder builds one
 * OtaMessageHandler on the main looper and hands it out through getHandler, so all handling runs
 * on the main thread. handleMessage sorts first by msg.what and then by the request id stored
 * under CLIENTREQUESTID. Acknowledgements set the static State OTA state, and later read results
 * are interpreted by that state.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalvinix.homebrite.bll.ota.IOtaMessageListener;
import com.dalvinix.homebrite.bll.ota.State;

import java.lang.ref.WeakReference;

class OtaMessageHandlerHolder {
	private OtaMessageHandler handler;

	/**
	 * create handler.
	 */
	private OtaMessageHandler createHandler(Looper looper) {
		handler = new OtaMessageHandler(looper);
		return handler;
	}

	protected OtaMessageHandlerHolder(String name) {
		Looper looper = Looper.getMainLooper();
		createHandler(looper);
	}

	public final Handler getHandler() {
		return handler;
	}

	/**
	 * Static nested class, so it keeps no reference to the holder; csBlock is its only state.
	 */
	static class OtaMessageHandler extends Handler {
		/**
		 * Last value read in a CS block state; it is kept even when too long to forward and
		 * replaced by the next such read.
		 */
		byte[] csBlock = null;

		private OtaMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			WeakReference<OtaUpdateManager> managerRef = new WeakReference<OtaUpdateManager>(
					OtaUpdateManager.getInstance());
			IOtaMessageListener listener = null;
			int requestId;
			if (managerRef.get() != null) {
				listener = managerRef.get().getListener();
			}
			// getInt gives 0 when the key is absent; 0 matches no request case under what 4 or 11
			// and reaches the what-5 default, which reports 0.
			requestId = msg.getData().getInt("CLIENTREQUESTID");

			// The label lets the oversized-challenge path leave the whole switch, skipping the
			// state chain that otherwise follows every what-4 result.
			messageSwitch:
			switch (msg.what) {
				// With a listener set, a read result passes the request id switch and then the
				// OTA-state chain below. One message can therefore give two callbacks, for example
				// request 27 in READ_BT_ADDRESS. Without a listener nothing happens, not even the
				// challenge reply.
				case 4:
					if (listener != null) {
						switch (requestId) {
							case 9:
								// For request 9 the OTA state decides the meaning, and any state
								// other than the four bootloader reads treats the value as a
								// challenge.
								if (State.getOtaState()
										== State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL) {
									String address = "";
									byte[] value = msg.getData().getByteArray("CVALUE");
									// Bytes are taken in reverse with a colon after each, then the
									// last colon is cut: {0x01,0x02,0x03} gives 03:02:01.
									for (int i = value.length - 1; i >= 0; --i) {
										address += String.format("%02X:", value[i]);
									}
									String ret = address.substring(0, address.length() - 1);
									listener.onBtAddressUpdate(ret);
								} else if (State.getOtaState()
										== State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL) {
									// Masking the first byte gives 0 to 255, so 0xFF reports 255,
									// not -1.
									listener.onCrystalTrimUpdate(msg.getData().getByteArray(
											"CVALUE")[0] & 0xFF);
								} else if (State.getOtaState()
										== State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL) {
									String encRoot = "";
									byte[] value = msg.getData().getByteArray("CVALUE");
									// Lower-case hex with two digits per byte and no separator:
									// {0x0A,0xFF} gives 0aff.
									for (byte aValue : value) {
										encRoot += String.format("%02x", aValue);
									}
									listener.onIdentityRootUpdate(encRoot);
								} else if (State.getOtaState()
										== State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL) {
									String encRoot = "";
									byte[] value = msg.getData().getByteArray("CVALUE");
									for (byte aValue : value) {
										encRoot += String.format("%02x", aValue);
									}
									listener.onEncryptionRootUpdate(encRoot);
								} else {
									// The state changes before the checks, so after a reply the
									// state chain below falls to its last branch and only logs.
									State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
									listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
									byte[] challenge = msg.getData().getByteArray("CVALUE");
									if (challenge != null && managerRef.get() != null) {
										// A challenge longer than the AES key is reported as
										// message 5 and not answered. A null challenge or a
										// missing manager sends nothing but still goes on to the
										// state chain.
										if (challenge.length > OtaUpdateManager.aesKey.length) {
											if (listener != null) {
												listener.onOtaMessageUpdate(5);
											}
											break messageSwitch;
										} else {
											// The encrypted challenge goes back as a data transfer
											// write; a null result writes nothing.
											byte[] response = managerRef.get().encryptAes
													(challenge);
											if (response != null) {
												managerRef.get().writeDataTransfer(response);
											}
										}
									}
								}
								break;
							case 11:
								// Only the first byte is used, printed as a signed decimal.
								byte[] version = msg.getData().getByteArray("CVALUE");
								listener.onBootloaderVersionUpdate(
										String.format("%d", version[0]));
								break;
							case 13:
								if (State.getOtaState()
										== State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES) {
									// Captured before posting so the delayed task keeps the
									// manager. new Handler() binds to this thread's main looper,
									// and the disconnect runs 10000 ms later, only in
									// REFRESH_ATTRIBUTES.
									final OtaUpdateManager manager = managerRef.get();

									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (manager != null) {
												manager.disconnect();
											}
										}
									}, 10000L);
								}
								break;
							case 25:
								// The first byte is sign-extended to short, so 0x80 gives -128.
								listener.onOtaTransferControlStatus(
										((short) msg.getData().getByteArray("CVALUE")[0]));
								break;
							case 27:
								byte[] ver2 = msg.getData().getByteArray("CVALUE");
								// Bytes are decoded with the platform default charset.
								listener.onSoftwareVersionUpdate(new String(ver2));
								break;
							case 28:
								version = msg.getData().getByteArray("CVALUE");
								listener.onCsrOtaVersionUpdate("" + (int) version[0]);
								break;
							case 29:
								byte[] ver = msg.getData().getByteArray("CVALUE");
								listener.onApplicationVersionUpdate(new String(ver));
								break;
							default:
								break;
						}

						// Every read result is also handled by the current OTA state.
						if (State.getOtaState()
								== State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS) {
							// Unlike the request-9 address, the bytes keep their stored order:
							// {0x01,0x02} gives 01:02.
							String address = "";
							byte[] value = msg.getData().getByteArray("CVALUE");
							for (byte aValue : value) {
								address += String.format("%02X:", aValue);
							}
							String ret = address.substring(0, address.length() - 1);
							listener.onBtAddressUpdate(ret);
						} else if (State.getOtaState()
								== State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM) {
							listener.onCrystalTrimUpdate(msg.getData().getByteArray(
									"CVALUE")[0] & 0xFF);
						} else if (State.getOtaState()
								== State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT) {
							String encRoot = "";
							byte[] value = msg.getData().getByteArray("CVALUE");
							for (byte aValue : value) {
								encRoot += String.format("%02x", aValue);
							}
							listener.onIdentityRootUpdate(encRoot);
						} else if (State.getOtaState()
								== State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT) {
							String encRoot = "";
							byte[] value = msg.getData().getByteArray("CVALUE");
							for (byte aValue : value) {
								encRoot += String.format("%02x", aValue);
							}
							listener.onEncryptionRootUpdate(encRoot);
						} else if (State.getOtaState()
								== State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK
								|| State.getOtaState()
								== State.OtaState.STATE_OTA_READ_CS_BLOCK) {
							// Both CS block states store the value, but only blocks of up to 16
							// bytes reach the listener.
							csBlock = msg.getData().getByteArray("CVALUE");
							if (csBlock != null && csBlock.length <= 16) {
								listener.onCsBlockData(csBlock);
							}
						} else if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_CTRL) {
							//Disregard notification
							Log.d("OtaMessagehandler", "Set Boot loader transfer control in progress");
						} else {
							// Results no state claims are only logged, and only when longer than
							// two bytes.
							byte[] value = msg.getData().getByteArray("CVALUE");
							if (value.length > 2) {
								Log.d("OtaMessageHandler", "onNotify was ignored,"
										+ "state :=" + State.getOtaState().valueOf() + ",value[0]=" + (int) value[0] + ",value[1]=" + (int) value[1]);
							}
						}
					}
					break;
				// Error codes are mapped from the request id, and the map is not the identity:
				// request 9 gives 5 and 16 gives 7. Unlisted ids pass through as their own value.
				case 5:
					switch (requestId) {
						case 3:
							if (listener != null) {
								listener.onOtaMessageUpdate(1);
							}
							break;
						case 4:
							if (listener != null) {
								listener.onOtaMessageUpdate(2);
							}
							break;
						case 5:
							if (listener != null) {
								listener.onOtaMessageUpdate(3);
							}
							break;
						case 6:
							if (listener != null) {
								listener.onOtaMessageUpdate(4);
							}
							break;
						case 7:
							if (listener != null) {
								listener.onOtaMessageUpdate(6);
							}
							break;
						case 8:
							if (listener != null) {
								listener.onOtaMessageUpdate(8);
							}
							break;
						case 9:
							if (listener != null) {
								listener.onOtaMessageUpdate(5);
							}
							break;
						case 12:
							if (listener != null) {
								listener.onOtaMessageUpdate(12);
							}
							break;
						case 15:
							if (listener != null) {
								listener.onOtaMessageUpdate(11);
							}
							break;
						case 16:
							if (listener != null) {
								listener.onOtaMessageUpdate(7);
							}
							break;
						default:
							if (listener != null) {
								listener.onOtaMessageUpdate(requestId);
							}
							break;
					}
					break;
				// Write acknowledgements: each listed request id moves State to its OTA state, and
				// what-4 results that arrive later are read according to that state.
				case 11:
					switch (requestId) {
						case 3:
							State.setOtaState(
									State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
							}
							break;
						case 4:
							State.setOtaState(
									State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
							}
							break;
						case 5:
							State.setOtaState(
									State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
							}
							break;
						case 6:
							State.setOtaState(
									State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
							}
							break;
						case 7:
							// SET_MODE makes ConnectionHandler reconnect after the next
							// disconnect.
							State.setOtaState(State.OtaState.STATE_OTA_SET_MODE);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_SET_MODE);
							}
							break;
						case 10:
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_WRITE_RESPONSE);
							}
							State.setOtaState(State.OtaState.STATE_OTA_WRITE_RESPONSE);
							if (managerRef.get() != null) {
								// Starts the bootloader reads with the same sequence as
								// ConnectionHandler's bootloader mode without OTAU, adding the
								// bootloader version read when a bootloader is present.
								managerRef.get().enableTransferControlNotification();
								managerRef.get().requestOtaVersion();
								if (managerRef.get().isBootloaderPresent()) {
									managerRef.get().requestBootloaderVersion();
								}
								if (managerRef.get().isOtauSupported()) {
									managerRef.get().writeReadCsKeyBootloader(21, 1);
									managerRef.get().requestDataTransfer();
									managerRef.get().writeReadCsKeyBootloader(22, 2);
									managerRef.get().requestDataTransfer();
									managerRef.get().writeReadCsKeyBootloader(23, 17);
									managerRef.get().requestDataTransfer();
									managerRef.get().writeReadCsKeyBootloader(24, 18);
									managerRef.get().requestDataTransfer();
								}
								if (listener != null) {
									listener.onOtauStarted();
								}
							}
							break;
						case 12:
							State.setOtaState(
									State.OtaState.STATE_OTA_SET_CURRENT_APP);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_SET_CURRENT_APP);
							}
							break;
						case 14:
						case 15:
							State.setOtaState(
									State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
							}
							break;
						case 16:
							State.setOtaState(
									State.OtaState.STATE_OTA_DATA_TRANSFER);
							// Each acknowledgement reports progress, moves the offset and then
							// sends the next chunk, so the transfer advances one chunk per
							// acknowledgement, with no state callback.
							if (managerRef.get() != null) {
								managerRef.get().notifyProgress();
								managerRef.get().advanceOffset();
								managerRef.get().sendNextChunk();
							}
							break;
						case 17:
							// TRANSFER_COMPLETE lets ConnectionHandler reconnect with refresh
							// after the next disconnect, once the manager reports complete.
							State.setOtaState(
									State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
							if (managerRef.get() != null) {
								managerRef.get().notifyProgress();
							}
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
							}
							break;
						case 18:
							if (managerRef.get() != null) {
								// Pause and abort both reset the chunk length before the state
								// changes.
								managerRef.get().resetChunkLength();
							}
							State.setOtaState(
									State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
							}
							break;
						case 19:
							if (managerRef.get() != null) {
								managerRef.get().resetChunkLength();
							}
							State.setOtaState(
									State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
							}
							break;
						case 20:
							// After this, what-4 results are stored in csBlock.
							State.setOtaState(State.OtaState.STATE_OTA_READ_CS_BLOCK);
							if (listener != null) {
								listener.onOtaStateUpdate(
										State.OtaState.STATE_OTA_READ_CS_BLOCK);
							}
							break;
						case 21:
							State.setOtaState(State.OtaState
									.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState
										.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
							}
							break;
						case 22:
							State.setOtaState(State.OtaState
									.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState
										.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
							}
							break;
						case 23:
							State.setOtaState(State.OtaState
									.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState
										.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
							}
							break;
						case 24:
							State.setOtaState(State.OtaState
									.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
							if (listener != null) {
								listener.onOtaStateUpdate(State.OtaState
										.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
							}
							break;
						default:
							break;
					}
					break;
				case 14:
					// Fixed code, whatever the request id.
					if (listener != null) {
						listener.onOtaMessageUpdate(9);
					}
					break;
				case 15:
					if (listener != null) {
						listener.onOtaMessageUpdate(10);
					}
					break;
				case 19:
					// Only request 15 is handled, giving the same state that a request-15 write
					// acknowledgement sets.
					if (requestId == 15) {
						State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
						if (listener != null) {
							listener.onOtaStateUpdate(
									State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
						}
					}
					break;
				default:
					break;
			}
		}
	}
}
