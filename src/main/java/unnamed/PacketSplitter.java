/*
 * Cuts a stream of XML text, which may arrive in arbitrary chunks, into whole stanzas and hands
 * each one to a JabberAccount. dispatch calls split, then sends each piece that starts with a
 * known stanza name and is closed (by its end tag or a self-closing start tag) to parseResponse,
 * and every other piece to appendBuffer. split keeps currentTag, pendingText and iqOpen between
 * calls, so a stanza cut off at the end of one chunk can be finished by the next. An error while
 * dispatching makes the listener clear its buffer.
 */
package unnamed;

import java.util.Vector;

final class PacketSplitter {
	/**
	 * Name of the stanza left unfinished by an earlier chunk; "undefined" when the leftover's name
	 * is not known yet, and null when nothing is pending.
	 */
	private String currentTag;
	/**
	 * Text after the '<' of a leftover whose tag name was cut off; it is joined with the start of
	 * the next chunk to rebuild the name.
	 */
	private String pendingText = "";
	/**
	 * True when the last iq seen had an open (not self-closing) start tag, so a "/>" inside it
	 * belongs to a child and not to the iq.
	 */
	private boolean iqOpen;
	private JabberAccount listener;
	/**
	 * Stanza names, tried in this order; split indexes into this array with tagIndex.
	 */
	private static final String[] stanzaNames;

	public PacketSplitter(JabberAccount jabberAccount) {
		listener = jabberAccount;
	}

	/**
	 * For each piece, the names are tried in order, and the first name that starts the piece and
	 * whose stanza is closed decides the parseResponse call. A piece that no name closes goes to
	 * appendBuffer; for example, a cut-off "<message to='a'>hi" is buffered.
	 */
	public final void dispatch(String xmlData) {
	 try {
		Vector packets;
		if ((packets = split(xmlData)) != null && packets.size() > 0) {
			int count;
			count = packets.size();

			for (int packetIndex = 0; packetIndex < count; ++packetIndex) {
				try {
					 String packet = packets.elementAt(packetIndex).toString();
					 int i = 0;
					 
					while(true) {
						if(i >= this.stanzaNames.length) {
							listener.appendBuffer(packet);
							break;
						}
						if (packet.startsWith("<" + this.stanzaNames[i])) {
						   // A full stanza starts with <name and ends with its own end tag.
						   if (packet.endsWith("/" + this.stanzaNames[i] + ">")) {
							   listener.parseResponse(packet, this.stanzaNames[i]);
								break;
						   } else if (packet.trim().endsWith("/>")) {
						   int closeBracketPos = packet.indexOf('>');
						   int selfClosePos = packet.indexOf("/>");
						   // indexOf("/>") only comes before the first '>' when the start tag
						   // itself self-closes. "<presence/>" gives 9 and 10, while "<iq><a/>"
						   // has its first '>' at 3 and is not taken here.
						   if (selfClosePos < closeBracketPos) {
								listener.parseResponse(packet, this.stanzaNames[i]);
								break;
						   }
						   }
						}
						++i;
					}
				}
				catch(Throwable e) {
					 // A failing piece only clears the listener's buffer, and the loop goes on
					 // with the next piece.
					 listener.clearBuffer();
				}
			}
		}
	}
	catch(Throwable e) {
		 // Errors from split itself also end in clearBuffer, and no packets are dispatched for
		 // this chunk.
		 listener.clearBuffer();
	}
	}

	// Splits raw stream data into separate stanza strings; an unfinished stanza is remembered in currentTag/pendingText.
	 private Vector split(String word) {
		 Vector packets = new Vector();
		 int position = 0;
		 int tagIndex = 0;
		 boolean xmlPacket = false;
		 boolean splitFound = false;
		 boolean beginNodeTag = false;
		 boolean open = true;
		 String packetPart = word;

		// Setting position to word.length()+1 stops the loop. Branches that cut a stanza off the
		// front instead shrink packetPart and restart the name scan.
		while(position <= word.length()) {
			for(int i = 0; i < this.stanzaNames.length; ++i, ++tagIndex) {

				splitFound = false;

			  // tagIndex advances together with i but is not reset for each pass. After a full
			  // pass with no name at the front of packetPart, it runs past the last name; once
			  // some packet exists, the leftover then goes to the else branch below as raw text.
			  if(tagIndex <= this.stanzaNames.length - 1 || packets.size() == 0) {
				 if (!packetPart.startsWith("<"+this.stanzaNames[tagIndex]) && !packetPart.startsWith(" "+"<"+this.stanzaNames[tagIndex])) {
					continue;
				 }
			 try {
				 if (open) {
				  // open stays true unless the chunk began as the continuation of a pending
				  // stanza. In that case the buffer holding the earlier part is not cleared when a
				  // new stanza starts.
				  listener.clearBuffer();
				 }
				 int openPos = 0;
				 iqOpen = false;
				 // For iq, openPos marks the end of its start tag, which tells a self-closing iq
				 // apart from the "/>" of a child element.
				 if(this.stanzaNames[tagIndex].equals("iq"))
				   openPos = packetPart.indexOf('>');

				beginNodeTag = true;
				int tagPos = packetPart.indexOf("/>");
				int closeTagPos = packetPart.indexOf("/"+this.stanzaNames[tagIndex]+">");

				// tagPos is the first "/>" and closeTagPos is the first end tag of this name; the
				// four cases below choose where the first stanza ends.
				if (tagPos != -1) {
				   if (closeTagPos != -1) { 
					if(this.stanzaNames[tagIndex].equals("iq")) {
					   xmlPacket = true;
					   // The start tag ends before the first "/>", so the iq is open and that "/>"
					   // belongs to a child.
					   if(openPos < tagPos) {
						xmlPacket = false;
						iqOpen = true;
					   }
					}

					// When the end tag comes first, the stanza runs through its '>'. For example,
					// "<iq id='1'></iq><presence/>" yields "<iq id='1'></iq>" and packetPart
					// becomes "<presence/>".
					if (tagPos >= closeTagPos) {
						packets.addElement(packetPart.substring(0, packetPart.indexOf('>', closeTagPos) + 1));
						position = packetPart.indexOf('<', packetPart.indexOf('>', closeTagPos) + 1);
						packetPart = packetPart.substring(position, packetPart.length());
						// Set to -1 so that the for loop's ++tagIndex restarts the scan at the
						// first name.
						tagIndex = -1;
						continue;
					}

					boolean checkNext = true;
					if(this.stanzaNames[tagIndex].equals("iq") && xmlPacket == false)
					  checkNext = false;

					// A stanza ends at the "/>" only when the next tag after it starts with a
					// stanza name, compared ignoring case. An open iq skips this check, so a
					// child's "/>" never ends it.
					if (checkNext) {
					  for (int o = 0; o < this.stanzaNames.length; ++o) {
					   if(packetPart.regionMatches(true, packetPart.indexOf('<', tagPos)+1, this.stanzaNames[o], 0, this.stanzaNames[o].length())) {
						  packets.addElement(packetPart.substring(0, packetPart.indexOf('>', tagPos) + 1));
						  if(packetPart.indexOf('<', tagPos) != -1)
							position = packetPart.indexOf('<', tagPos);
						  else
							position = word.length()+1;
						  splitFound = true;
						  packetPart = packetPart.substring(position, packetPart.length());
						  break;
					   }
					  }
					}

					if (splitFound) {
					   tagIndex = -1;
					   continue;
					}

					// Otherwise the stanza ends at its own end tag.
					packets.addElement(packetPart.substring(0, packetPart.indexOf('>', closeTagPos) + 1));
					if ((position = packetPart.indexOf('<', closeTagPos)) != -1) {
					   packetPart = packetPart.substring(position, packetPart.length());
					   tagIndex = -1;
					   continue;
					}
					position = word.length()+1;
				   } else {
					if(this.stanzaNames[tagIndex].equals("iq")) {
					   xmlPacket = true;
					   if(openPos < tagPos) {
						xmlPacket = false;
						iqOpen = true;
					   }
					}

					boolean checkNext = true;
					if(this.stanzaNames[tagIndex].equals("iq") && xmlPacket == false)
					   checkNext = false;

					if(checkNext) {
					 for(int o = 0; o < this.stanzaNames.length; ++o) {
						   if(packetPart.regionMatches(true, packetPart.indexOf('<', tagPos)+1, this.stanzaNames[o], 0, this.stanzaNames[o].length())) {
							  packets.addElement(packetPart.substring(0, packetPart.indexOf('>', tagPos) + 1));
							  if(packetPart.indexOf('<', tagPos) != -1) {
								position = packetPart.indexOf('<', tagPos);
								packetPart = packetPart.substring(position, packetPart.length());
							  } else
								position = word.length()+1;
							  splitFound = true;
							  break;
						   }
					 }
					}

					if (splitFound) {
					   tagIndex = -1;
					   continue;
					}

					// With no end tag and no split point, the whole rest is an unfinished stanza.
					// It is emitted as is and remembered by name so the next chunk can finish it.
					packets.addElement(packetPart);
					position = word.length()+1;
					this.currentTag = this.stanzaNames[tagIndex];
				   }
				} else if (closeTagPos == -1) {
					packets.addElement(packetPart);
					position = word.length()+1;
					this.currentTag = this.stanzaNames[tagIndex];
				} else {
					packets.addElement(packetPart.substring(0, packetPart.indexOf('>', closeTagPos) + 1));
					if ((position = packetPart.indexOf('<', packetPart.indexOf('>', closeTagPos) + 1)) != -1) {
					   packetPart = packetPart.substring(position, packetPart.length());
					   tagIndex = -1;
					   continue;
					}
					position = word.length()+1;
				}
			} catch(Throwable e) {
				continue;
			}

			  } else {
				try {
					splitFound = true;
					packets.addElement(packetPart); 
				 this.currentTag = "undefined";

				 // If the leftover stops inside a tag, as in "<pres", the text after '<' ("pres")
				 // is kept so the name can be rebuilt later.
				 if (packetPart.charAt(packetPart.length()-1) != '>')
				   this.pendingText = packetPart.substring(packetPart.indexOf('<')+1, packetPart.length());
				position = word.length() + 1;
			 } catch(Exception e) {}
			  }
			  // After any handled case that did not restart the scan, the pass over names ends.
			  break;
			}

		 // No known name started the chunk, so it continues a stanza from an earlier call.
		 if (!beginNodeTag) {
			 open = false;

			 try {
				if (this.currentTag != null) {
					if (!this.currentTag.equals("undefined")) {
						// These locate a "/>", the pending stanza's end tag, and a fresh start tag
						// of the same name.
						int tagPos = packetPart.indexOf("/>", position);
						int closeTagPos = packetPart.indexOf("/"+this.currentTag);
						int openTagPos = packetPart.indexOf("<"+this.currentTag);

						// With no new start tag, the text up to the '<' after the end tag closes
						// the pending stanza, and the rest is scanned again.
						if (openTagPos == -1) {
							if (closeTagPos != -1) {
								if (packetPart.indexOf('<', closeTagPos) != -1) {
									packets.addElement(packetPart.substring(0, packetPart.indexOf('<', closeTagPos)));
									packetPart = packetPart.substring(packetPart.indexOf('<', closeTagPos), packetPart.length());
								} else {
									packets.addElement(packetPart);
									position = word.length()+1;
								}
							} else if (!this.currentTag.equals("iq") || !this.iqOpen) {
								for(int o = 0; o < this.stanzaNames.length; ++o) {
									if(tagPos != -1 && packetPart.regionMatches(true, packetPart.indexOf('<', tagPos)+1, this.stanzaNames[o], 0, this.stanzaNames[o].length())) {
										packets.addElement(packetPart.substring(0, tagPos));
										if(packetPart.indexOf('<', tagPos) != -1)
											position = packetPart.indexOf('<', tagPos);
										else
											position = word.length()+1;
										splitFound = true;
									}
								}
								if (!splitFound) {
									packets.addElement(packetPart);
									position = word.length()+1;
								}
							} else {
								packets.addElement(packetPart);
								position = word.length()+1;
							}
							tagIndex = 0;
						} else if (closeTagPos != -1) {
							if (tagPos != -1) {
								if (closeTagPos < tagPos) {
									packets.addElement(word.substring(0, word.indexOf('<', closeTagPos)));
									packetPart = packetPart.substring(word.indexOf('<', closeTagPos), word.length());
									tagIndex = 0;
								} else if (this.currentTag.equals("iq") && this.iqOpen) {
									if (word.indexOf('<', closeTagPos) != -1) {
										packets.addElement(word.substring(0, word.indexOf('<', closeTagPos)));
										packetPart = packetPart.substring(word.indexOf('<', closeTagPos), word.length());
									} else {
										packets.addElement(word);
										position = word.length()+1;
									}
									tagIndex = 0;
								} else {
									for(int o = 0; o < this.stanzaNames.length; ++o) {
										if(packetPart.regionMatches(true, packetPart.indexOf('<', tagPos)+1, this.stanzaNames[o], 0, this.stanzaNames[o].length())) {
											packets.addElement(packetPart.substring(0, tagPos));
											if(packetPart.indexOf('<', tagPos) != -1)
												position = packetPart.indexOf('<', tagPos);
											else
												position = word.length()+1;
											splitFound = true;
										}
									}
									if (!splitFound) {
										packets.addElement(word.substring(0, word.indexOf('<', closeTagPos)));
										packetPart = packetPart.substring(word.indexOf('<', closeTagPos), word.length());
									}
								}
							} else if (word.indexOf('<', closeTagPos) != -1) {
								packets.addElement(word.substring(0, word.indexOf('<', closeTagPos)));
								packetPart = word.substring(word.indexOf('<', closeTagPos), word.length());
								tagIndex = 0;
							} else {
								packets.addElement(word);
								position = word.length()+1;
							}
						} else if (this.currentTag.equals("iq") && this.iqOpen) {
							packets.addElement(word);
							position = word.length()+1;
						} else {
							for(int o = 0; o < this.stanzaNames.length; ++o) {
								if(packetPart.regionMatches(true, packetPart.indexOf('<', tagPos)+1, this.stanzaNames[o], 0, this.stanzaNames[o].length())) {
									packets.addElement(packetPart.substring(0, tagPos));
									if(packetPart.indexOf('<', tagPos) != -1)
										position = packetPart.indexOf('<', tagPos);
									else
										position = word.length()+1;
									splitFound = true;
								}

								// When no stanza name follows the "/>", each of "/iq", "/message"
								// and "/presence" found in word cuts a piece that ends just before
								// it.
								if(!splitFound && o == this.stanzaNames.length - 1) {
									if(word.indexOf("/iq") != -1) {
										int endPos = word.indexOf("/iq");
										packets.addElement(word.substring(0, endPos));
										if(word.indexOf('<', endPos) != -1) {
											packetPart = word.substring(word.indexOf('<', endPos), word.length());
											position = word.indexOf('<', endPos);
											tagIndex = 0;
										} else {
											packets.addElement(word); position = word.length()+1;
										}
									}
									if(word.indexOf("/message") != -1) {
										int endPos = word.indexOf("/message");
										packets.addElement(word.substring(0, endPos));
										if(word.indexOf('<', endPos) != -1) {
											packetPart = word.substring(word.indexOf('<', endPos), word.length());
											position = word.indexOf('<', endPos);
											tagIndex = 0;
										} else {
											packets.addElement(word); position = word.length()+1;
										}
									}
									if(word.indexOf("/presence") != -1) {
										int endPos = word.indexOf("/presence");
										packets.addElement(word.substring(0, endPos));
										if(word.indexOf('<', endPos) != -1) {
											packetPart = word.substring(word.indexOf('<', endPos), word.length());
											position = word.indexOf('<', endPos);
											tagIndex = 0;
										} else {
											packets.addElement(word); position = word.length()+1;
										}
									}
								}
							}
						}
					} else {
						// The name of an "undefined" leftover is pendingText plus this chunk up to
						// the first space or '>', whichever comes first. For example, "pres" and
						// "ence type='x'>" give "presence".
						int nameEnd = packetPart.indexOf(' ');
						int bracketPos = packetPart.indexOf('>');
						if (nameEnd == -1 || (bracketPos != -1 && bracketPos < nameEnd))
							nameEnd = bracketPos;
						this.currentTag = this.pendingText + packetPart.substring(0, nameEnd);
						this.pendingText = "";
						tagIndex = 0;
					}
				} else {
					// With nothing pending and no known name, the loop ends and an empty vector is
					// returned.
					position = word.length()+1;
				}
			 }
			 catch(Throwable e) {
				;
			 }
		   }
		 }
		 return packets;
	}

	  /**
	   * Drops the pending stanza state and the listener reference.
	   */
	  public final void reset() {
		 this.currentTag = null;
		 this.pendingText = null;
		 this.listener = null;
	}
		
	static {
		stanzaNames = new String[]{"iq", "presence", "message", "challenge", "success", "failure", "conn"};
	}
}
