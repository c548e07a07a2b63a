package net.alvolio.xmlrpc;

import helma.xmlrpc.Base64;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class XmlParser
{
	/**
	 * The tag constants and their lengths are used to step just past an opening tag, so a parse
	 * starts on the first character after it.
	 */
	protected final static String tagValueO	  = "<value>";
	protected final static int    sizeValueO  = tagValueO.length();
	protected final static String tagValueC	  = "</value>";
	protected final static int    sizeValueC  = tagValueC.length();

	protected final static String tagStNameO = "<name>";
	protected final static int sizeStNameO = tagStNameO.length();
	
	
	protected String 	strSearch;
	/**
	 * This is the index where the last parse call stopped. parseArray and parseStruct resume their
	 * search from it after each element, so every parseX method must set it before returning.
	 */
	protected int 		nIxProcThru;

	private final static boolean debug = false;

	
	//==============================================================    
	public XmlParser (String str)
	{
		strSearch = str;
	}	//=============================================================
		public XmlParser (StringBuffer sb)
		{
			strSearch = sb.toString();
		}

	//=============================================================
	public static boolean matched (String str, String tn, int start, int end)
	{
		// tn		:	tag Name
		// start, end	:	region dans laquelle on compte les <tag> et </tag>
		// on verifie que les nombres de <tag> et </tag> sont identiques

		int count1, count2, pos, posp, posc;
		// Counts the opening and closing tags of name tn that start between start and end, and
		// returns true when the two counts are equal. parseValue uses it to find the closing tag
		// that balances a nested array or struct.
		String beg	= "<" + tn + ">";
		String endTag 	= "</" + tn + ">";

		count1 = count2 = 0;

		// compte le nbre de <tn> dans la region considéree
		pos = start;
		// A tag whose first character is exactly at end is still counted, so the closing tag at
		// blockEnd in parseValue is included.
		while (pos < end)
		{
			posp = str.indexOf (beg, pos);
			if (posp < 0) pos = end;
			else
			{
				if (posp <= end) 
				{
					count1++;
					pos = posp + beg.length(); // saute la longueur du <tn>
				}
				else pos = end;
			}
		}

		// compte le nbre de </tn> dans la region
		pos = start;
		while (pos < end)
		{
			posc = str.indexOf (endTag, pos);
			if (posc < 0) pos = end;
			else
			{
				if (posc <= end) 
				{
					count2++;
					pos = posc + endTag.length(); // saute la longueur du </tn>
				}
				else pos = end;
			}
		}

		// retourne vrai si les 2 comptages sont identiques
		return (count1 == count2);


	}	//==============================================================
		protected Vector parseArray (int start, int end) 
																							throws RpcException
		{
			// start et end delimitent la region de recherche (dont on conait des le debut la fin)
			Vector a			      = new Vector();
			int  blockStart;

			// Each "<value>" that starts before end becomes one element. A null result, such as a
			// date that does not parse, is dropped, so the vector can be shorter than the number
			// of values.
			do
			{ //while blockStart>=0) and blockStart<end)
				blockStart = strSearch.indexOf(tagValueO, start);
				if ((blockStart >= 0) & (blockStart < end))
				{
					Object o = parseValue (blockStart+sizeValueO, end);
					if(null != o)
						a.addElement(o);
				}
				// Resume from where parseValue stopped, which is the closing tag of that element's
				// type. Values nested inside it are therefore not read again at this level.
				start = nIxProcThru;										// l'indice final est celui du dernier value
			}
			while ((blockStart >= 0) & (blockStart < end));

			// ajuste la fin du Parse
			nIxProcThru = end;
			return a;

		}	//==============================================================
			protected byte[] parseBase64 (int start, int end) throws RpcException
			{
				byte []byteArr = null;
				// est un objet <base64>
				byteArr = Base64.decode(strSearch.substring(start, end).trim().getBytes());

				// ajuste la fin du Parse
				nIxProcThru = end;
				return byteArr;

			}	//==============================================================
				protected Boolean parseBoolean (int start, int end) throws RpcException
				{
					// D'apres la norme la valeur est soit 0 soit 1

					try	// avec decode il peut y avoir une erreur de formatage
					{
						Boolean b;
						// Integer.decode also accepts forms like "-1" or "0x1", and any nonzero
						// result gives true. Surrounding whitespace makes it fail, and that raises
						// error 106.
						if (Integer.decode(strSearch.substring(start, end)).intValue() == 0)
							b = new Boolean(false);
						else	// toute valeur non nulle
							b = new Boolean(true);

						// ajuste la fin du Parse
						nIxProcThru = end;
						return b;
					}
					catch(NumberFormatException x)
					{
						throw new RpcException(106, strSearch.substring(start, end));
					}


				}	//==============================================================
					protected Double parseDouble (int start, int end) throws RpcException
					{
						try	// il peut y avoir une erreur de formatage
						{
							Double i = Double.valueOf(strSearch.substring(start, end));
							// ajuste la fin du Parse
							nIxProcThru = end;
							return i;
						}
						catch(NumberFormatException x)
						{
							throw new RpcException(106, strSearch.substring(start, end));
						}
					}	//==============================================================
						protected Integer parseInt (int start, int end) throws RpcException
						{
							Integer i;
							try	// avec decode il peut y avoir une erreur de formatage
							{
								// Integer.decode reads a leading 0 as octal and a leading 0x as
								// hex, so "010" gives 8 and "0x10" gives 16. Values outside the
								// int range fail with error 106.
								i = Integer.decode(strSearch.substring(start, end));
								// ajuste la fin du Parse
								nIxProcThru = end;
								return i;
							}
							catch(NumberFormatException x)
							{
								throw new RpcException(106, strSearch.substring(start, end));
							}
						}	//==============================================================	
							protected String parseName (int start) throws RpcException
							{
								// start is just after "<name>". The name is the raw text up to the
								// next "<", and that tag must be "</name>", otherwise error 100 is
								// raised. nIxProcThru is left on the ">" of "</name>".
								String name=null;

								int posb, pose;
								// parse le 'name' et retourne si la fin (</name>) est ok
								posb = strSearch.indexOf("<", start);				//debut du tag de fin </name>"
								if (posb > 0)
								{
									pose = strSearch.indexOf(">",posb);		//fin du tag de fin </name>"
									if (0==strSearch.substring (posb+1, pose).compareTo("/name"))
									{
										name 	  = strSearch.substring (start, posb);
										nIxProcThru  = pose;											// ajuste la fin du Parse
									}
									else	throw new RpcException(100, "missing name");
								}
								else			throw new RpcException(100, "missing name");

								return name;

							}	//==============================================================	
								protected java.util.Date parseDate (int start, int end) throws RpcException
								{
									java.util.Date d = null;
									int pos = start;

									try
									{
										// Fixed-width layout: yyyy, an optional "-", MM, an
										// optional "-", dd, then one separator character skipped
										// before each of hour, minute and second. For example,
										// "19980717T14:08:55" gives 17 July 1998 at 14:08:55 in
										// the default time zone.
										int year   = Integer.parseInt(strSearch.substring (pos, pos+4)); pos+=4;
										int month,date,hour,min,sec;

										if (strSearch.charAt(pos) == '-') pos++;
										// Calendar months count from 0, so "07" becomes 6.
										month   = Integer.parseInt(strSearch.substring (pos, pos+2))-1; pos+=2;

										if (strSearch.charAt(pos) == '-') pos++;
										date    = Integer.parseInt(strSearch.substring (pos, pos+2)); pos+=3;
										hour    = Integer.parseInt(strSearch.substring (pos, pos+2)); pos+=3;

										min     = Integer.parseInt(strSearch.substring (pos, pos+2)); pos+=3;
										sec     = Integer.parseInt(strSearch.substring (pos, pos+2)); pos+=3;

										d = new GregorianCalendar (year,month,date,hour,min,sec).getTime();
									}
											catch(NumberFormatException x)
									{
										// date invalide : on retourne null
									}

									// null means the digits did not parse. Array and struct
									// parsing leave such a value out.
									return d;

								}	//==============================================================
									/*
										Parsing du texte a partir d'une chaine de caracteres
									 */
									protected String parseString (int start, int end) throws RpcException
									{
										// doit exister car end est la position de <
										String s = unescapeString (strSearch.substring(start, end));
										// ajuste la fin du Parse
										nIxProcThru = end;
										return s;

									}	//==============================================================	
										protected Hashtable parseStruct (int start, int end) throws RpcException
										{
											// end et start delimitent la region (structure) de recherche (dont on conait
											//des le debut la fin)
								
											Hashtable ht = new Hashtable();
											String 		key;
											Object 		o;
											int 			blockStart;

											do							//
											{	
												// Each "<name>" before end starts one member. Its
												// value is taken from the first "<value>" found from
												// the same start.
												blockStart = strSearch.indexOf(tagStNameO, start);
												if ((blockStart >= 0) & (blockStart < end))
												{
													key = parseName (blockStart + sizeStNameO);	// saute le <name>
	
													// etant donne que <value etc sont intercales
													// il faut recuperer avant la position du prochain <value
													// pour verifier si est < end sinon
													// ca pourrait prendre la valeur d'une autre variable
													// qui se trouve plus loin

													blockStart = strSearch.indexOf(tagValueO, start);

													// get value
													o = null;
													if(blockStart < end)
														o = parseValue (blockStart+sizeValueO, end);
													// A repeated name overwrites the earlier member. A
													// null value is skipped, because a Hashtable cannot
													// hold null, so the key is left out.
													if(null != o)
														ht.put (key, o);
												}
												
												//--------------------------------------------------------------------
												// il faut tester < end et > 0 car trouve des "<value>" au dela
												// des "</methodResponse>" (dans struct.xml) !!!
												// du coup il relit la derniere fermeture et tente de decterminer
												// la fin du nom ad vitam eternam !
												//--------------------------------------------------------------------
												
												start = nIxProcThru;										// l'indice final est celui du dernier value
											}
											while ((blockStart >= 0) & (blockStart < end));

											// ajuste la fin du Parse
											nIxProcThru = end;
											return ht;

										}	//==============================================================
											protected Object parseValue (int start, int end)  throws RpcException
											{
												// end et start delimitent la region de recherche (dont on conait des le debut la
												// fin)
												// inclue par exemple <double>-0.5</double> ou autre (<value> n'est pas inclue))
												int 	blockTypeEnd, blockTypeStart, blockEnd;
												String type, typec;
												Object o = null;

												// recherche le debut du type qui se trouve apres le <
												blockTypeStart 	= strSearch.indexOf("<", start); 	// debut du tag
												// start is just after "<value>". The first tag after
												// it is the type tag, or "</value>" when no type is
												// given.
												blockTypeEnd 		= strSearch.indexOf(">",blockTypeStart);	// fin    du tag

												// No "<" after start means the document ends inside
												// the value.
												if(blockTypeStart <= 0) throw new RpcException(100, "generic error");
												type = strSearch.substring (blockTypeStart+1, blockTypeEnd);
												// si ce n'est pas boolean etc ce peut etre <value> seul ou autre (si certains
												// gloglots mettent tout dans value...)

												if(0 == type.compareTo("/value"))
												{ // il n'y a pas de type
													// An untyped value is a string, and its body ends
													// where the "</value>" just found begins.
													type = "string";
													end		= blockTypeStart;
												}
												else
												{
													// recherche le debut du type de fermeture
													typec 		= 	"</" + type + ">";	// forme string recherchee

													// Arrays and structs can nest, so the first closing
													// tag of the same name may belong to an inner one.
													// blockEnd moves to each later closing tag until the
													// counts balance. For example, with an array inside
													// an array, the first "</array>" sees 2 openings and
													// 1 closing, and the second sees 2 and 2.
													if (type.equals("array") | type.equals("struct"))
													{ // il faudra verifier si il y a une imbrication
														// recherche la fin du tag et verifie les imbrications
														int pos = blockTypeStart;
														blockEnd = strSearch.indexOf(typec, pos);		// debut</
														while ((pos < end) & !matched (strSearch, type, blockTypeStart, blockEnd))
														{
															pos = blockEnd + 1;
															blockEnd = strSearch.indexOf(typec, pos);
														}
													}
													else 
													{
														// recherche a partir du debut de la valeur la string /tag sinon si une autre variable du mm nom est plus loin !
														blockEnd		= strSearch.indexOf(typec, blockTypeEnd + 1);		// debut</
													}

													// A type tag without its closing tag raises error
													// 101.
													if (blockEnd<0)
														throw new RpcException(101, strSearch.substring (start, end));

													// From here on, start to end is exactly the body
													// between the opening and closing type tags, which
													// is what every parseX method receives.
													start =	blockTypeEnd + 1;			// juste apres le >
													end		= 	blockEnd;
												}

												// convert and insert
												if(type.equals("i4")
												| type.equals("int"))				o = parseInt 			(start, end);
												else if (type.equals("boolean"))	o = parseBoolean		(start, end);
												else if (type.equals("double") )	o = parseDouble 		(start, end);
												else if (type.equals("string") )	o = parseString 		(start, end);
												else if (type.equals("dateTime.iso8601")) o = parseDate    (start, end);
												else if (type.equals("base64"))		o = parseBase64 		(start, end);
												else if (type.equals("array"))		o = parseArray 			(start, end);
												else if (type.equals("struct" ))	o = parseStruct 		(start, end);
												else throw new RpcException (105, type + " bad parameter type");

												return o;

											}	//==============================================================
												protected String unescapeString (String ss) throws RpcException
												{
													StringBuffer buf;
													char    ent;
													int     pEnt, pCur, pSrc;
													String  entity;

													// Replaces the five predefined XML entities and
													// numeric references in a single pass. For example,
													// "a&lt;b&#65;" gives "a<bA", and "&amp;lt;" gives
													// "&lt;", not "<". Any other text between "&" and
													// ";" raises error 106.
													buf = new StringBuffer(ss.length());

													pCur = 0;
													pSrc = ss.indexOf('&');                 // est ce que contient un &
													// Without any "&", the input string itself is
													// returned.
													if(pSrc >= 0)
													{
														while(pSrc >= 0)
														{
															buf.append(ss.substring(pCur, pSrc));
															pEnt   = ss.indexOf(';', pSrc);
															entity = ss.substring (pSrc, pEnt+1);
															if(entity.equals("&amp;"))
																ent = '&';
															else if (entity.equals("&lt;"))
																ent = '<';
															else if (entity.equals("&gt;"))
																ent = '>';
															else if (entity.equals("&quot;"))
																ent = '"';
															else if (entity.equals("&apos;"))
																ent = '\'';
															else if (entity.startsWith("&#x"))
																ent = (char) Integer.parseInt(entity.substring(3, entity.length()-1), 16);
															else if (entity.startsWith("&#"))
																ent = (char) Integer.parseInt(entity.substring(2, entity.length()-1));
															else
																throw new RpcException (106, ss);
															buf.append(ent);
															pCur = pEnt + 1;
															pSrc = ss.indexOf('&', pCur);
														}
														// Copies whatever follows the last entity.
														if (pCur < ss.length())
															buf.append(ss.substring(pCur));
														return buf.toString();
													}
													else
													{
														/* aucune entite : repasse la chaine string originale */
														return ss;
													}
												}
}
