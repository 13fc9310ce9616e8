/*
 * Routes quote subscriptions between the app and its quote services and keeps the
 * symbol-information cache. Outgoing requests enter through handleQuoteRequest, subscribeQuotes or
 * subscribeQuotesWithModes and end in sendQuoteQuery or sendQuoteRequests. Those two choose
 * between web-server packets and per-market request templates from the login's quote type.
 * Incoming packets enter through onResponse: quote updates are written into each market's
 * SymbolCache held by TradeDispatcher, while symbol and product info are posted on the event bus.
 * Domestic symbol info sits in a map guarded by a read-write lock and is mirrored as one text file
 * per product; overseas product info sits in a separate map filled only by product-info replies.
 */
package com.lorvino.core.model;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.lorvino.common.IoUtils;
import com.lorvino.common.bus.BaseEventBus;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.PacketFactory;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.service.TradeDispatcher.PacketType;
import com.lorvino.core.model.SymbolCache.MarketType;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.QueryMultipleQuotePacket;
import com.lorvino.pkt.mqtt.request.QueryProdInfoPacket;
import com.lorvino.pkt.mqtt.request.QueryQuotePacket;
import com.lorvino.pkt.mqtt.request.QuerySingleQuotePacket;
import com.lorvino.pkt.mqtt.request.QuerySymbolInfoPacket;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;
import com.lorvino.pkt.mqtt.request.UnsubscribeQuotePacket;
import com.lorvino.pkt.mqtt.request.body.QueryProdInfo;
import com.lorvino.pkt.mqtt.request.header.RequestHeader;
import com.lorvino.pkt.mqtt.response.ProdInfoUpdatePacket;
import com.lorvino.pkt.mqtt.response.QuoteUpdate;
import com.lorvino.pkt.mqtt.response.QuoteUpdatePacket;
import com.lorvino.pkt.mqtt.response.ResponseBasePacket;
import com.lorvino.pkt.mqtt.response.SymbolInfo;
import com.lorvino.pkt.mqtt.response.SymbolInfoUpdatePacket;

import app.core.MasterApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class QuoteManager extends BaseEventBus
{
	/**
	 * Each mode's code is what sendQuoteRequests writes into a parameter's mode field;
	 * handleQuoteRequest gives single-query symbols LV5, multiple-query symbols LV1, and index or
	 * warrant-target symbols INDEX_TARGET_MODE.
	 */
	public enum SubscribeMode 
	{
		Non("0"),
        INDEX_TARGET_MODE("1"),
        ORDER_BOOK_LV0_MODE("2"),
        ORDER_BOOK_LV1_MODE("3"),
        ORDER_BOOK_LV5_MODE("4"),
        ORDER_BOOK_LV10_MODE("5");
        
		SubscribeMode(String pCode)
		{
			this.code = pCode;
		}
		
		public String getCode() { return this.code; };
		
		private String code;
	};
	
	/**
	 * Domestic symbol info keyed by product id alone, so the same id in two markets shares one
	 * entry; access goes through readWriteLock, and entries come from saveSymbolInfo or from the
	 * file copy loaded by getSymbolInfo.
	 */
	private HashMap<String, SymbolInfo> cachedSymbols; // Symbol Info 本地快取
	/**
	 * Overseas product info keyed by product id, filled only by onProdInfoUpdate and read by
	 * getSymbolInfo for the two overseas market types; it is accessed without readWriteLock.
	 */
	private HashMap<String, SymbolInfo> outBoardSymbols; 
	/**
	 * Guards cachedSymbols together with the files under the SymbolInfoCache directory;
	 * saveSymbolInfo and clearSymbolInfoCache hold the write lock for their whole file work.
	 */
	private ReentrantReadWriteLock readWriteLock;
	
	public void onStart()
	{
		
	}

	public void onStop()
	{
		
	}
	
    public QuoteManager() 
    {
        cachedSymbols = new HashMap<String, SymbolInfo>();
        readWriteLock = new ReentrantReadWriteLock();
        outBoardSymbols = new HashMap<String, SymbolInfo>();
    }
	
    /**
     * Turns a query packet into a subscription: each parameter is resolved to a SymbolQuote in its
     * market's cache and paired with a mode in a parallel list, and both lists go to
     * subscribeQuotesWithModes, which sends nothing if their sizes differ. Null packets and types
     * other than the three handled here are ignored.
     */
    public void handleQuoteRequest(RequestBasePacket pPacket)
    {
        if(pPacket == null)
            return;

        PacketType _DataType = pPacket.getDataType();
        switch(_DataType)
        {
        case QUERY_SINGLE_QUOTE:
        case QUERY_MULTIPLE_QUOTE:
        	QueryQuotePacket _QuoteQuery = (QueryQuotePacket)pPacket;
        	// A null or empty parameter list sends nothing.
        	if(_QuoteQuery.m_Params != null && _QuoteQuery.m_Params.size() > 0)
        	{
        		TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        		// 有要查詢的項目
        		ArrayList<SymbolQuote> _Symbols = new ArrayList<SymbolQuote>();
        		ArrayList<SubscribeMode> _SubscribedMode = new ArrayList<SubscribeMode>();
        		// Only one index quote is kept across the loop and appended once after it, so
        		// several stock or futures parameters still add the index symbol "1000" a single
        		// time.
        		SymbolQuote _IndexQuote = null;
        		// Market codes that fromCode does not recognise are skipped.
        		for(QueryQuotePacket.QueryQuoteParams _Params:_QuoteQuery.m_Params)
        		{
        			SymbolQuote _QuoteSymbol = null;
        			SymbolQuote _TargetQuote = null;
        			SymbolCache.MarketType _Market = SymbolCache.MarketType.fromCode(_Params.market);
        			if( _Market == null)
        				continue;
        			// The same variable is later reassigned to the Index cache inside the Option,
        			// Futures and Stock cases, so after the switch it no longer refers to this
        			// parameter's market.
        			SymbolCache _Cache = tradeDispatcher.getOrCreateQuoteSubscription(_Market);
        			switch(_Market)
            		{
            		case Option:
            			_QuoteSymbol = _Cache.getSymbol(_Params.symbol, _Params.price, _Params.cp, _Params.month);
            			
            			// 選擇權的查詢，順便把指數也查一查
            			_Cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Index);
            			_IndexQuote = _Cache.getSymbol("1000");
            			break;
            			
            		case Futures:
            			_QuoteSymbol = _Cache.getSymbol(_Params.symbol, _Params.month);
            			
            			// 期貨的查詢，順便把指數也查一查
            			_Cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Index);
            			_IndexQuote = _Cache.getSymbol("1000");
            			break;
            			
            		case Stock:
            			_QuoteSymbol = _Cache.getSymbol(_Params.symbol);
            			String _TargetId;
            			// The assignment inside the condition runs only when isWarrant is true; an
            			// ordinary stock or a warrant with an empty target id adds no target
            			// quote.
            			if(_QuoteSymbol.isWarrant() && !TextUtils.isEmpty(_TargetId = _QuoteSymbol.getTargetId()))
                    	{
                        	// 是權證，顺便訂閱標的物
            				_TargetQuote = _Cache.getSymbol(_TargetId);
                    	}
            			
            			// 股票的查詢，顺便把指數也查一查
            			_Cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Index);
            			_IndexQuote = _Cache.getSymbol("1000");
            			break;
            			
            		case Index:
            			// Querying "1000" itself sets only the index quote, so it is added once
            			// with INDEX_TARGET_MODE after the loop rather than also as a regular
            			// quote; any other index symbol is treated as a regular quote.
            			if("1000".equals(_Params.symbol))
            				_IndexQuote = _Cache.getSymbol(_Params.symbol);
            			else
            				_QuoteSymbol = _Cache.getSymbol(_Params.symbol);
            			break;
            			
            		default:
            			break;
            		}

        			if(_QuoteSymbol != null)
                    {
                        // Example: a multiple query for two futures yields symbols [F1, F2, index]
                        // with modes [LV1, LV1, INDEX_TARGET]; a single query for a warrant W with
                        // target T yields [W, T, index] with modes [LV5, INDEX_TARGET,
                        // INDEX_TARGET].
                        if(_DataType == PacketType.QUERY_MULTIPLE_QUOTE)
                        {
                            _Symbols.add(_QuoteSymbol);
                            _SubscribedMode.add(SubscribeMode.ORDER_BOOK_LV1_MODE);
                        }
                        else if(_DataType == PacketType.QUERY_SINGLE_QUOTE)
                        {
                            _Symbols.add(_QuoteSymbol);
                            _SubscribedMode.add(SubscribeMode.ORDER_BOOK_LV5_MODE);
                        }
                    }
        			// A warrant's underlying is subscribed only for single queries; multiple
        			// queries leave it out.
        			if(_TargetQuote != null && _DataType == PacketType.QUERY_SINGLE_QUOTE)
                    {
        				_Symbols.add(_TargetQuote);
            			_SubscribedMode.add(SubscribeMode.INDEX_TARGET_MODE);
                    }
        		}

        		if(_IndexQuote != null)
                {
                    // 加入指數訂閱
        			_Symbols.add(_IndexQuote);
        			_SubscribedMode.add(SubscribeMode.INDEX_TARGET_MODE);
                }
        		
        		// When every parameter had an unrecognised market, both lists stay empty and no
        		// request goes out.
        		if(_Symbols.size() > 0)
        			subscribeQuotesWithModes(_Symbols, _SubscribedMode);
        	}
        	break;
        	
        // Unsubscribing ignores the packet's contents and cancels on every route through
        // unsubscribeQuotes.
        case UNSUBSCRIBE_QUOTE_PACKET:
        	unsubscribeQuotes();
        	break;
        	
        default:
        	break;
        }
    }
	
	/**
	 * getDataType is called before any check, so pPacket must not be null; types other than the
	 * three listed are ignored.
	 */
	public void onResponse(ResponseBasePacket pPacket)
	{
		PacketType _DataType = pPacket.getDataType();
		switch(_DataType)
		{
		case QUOTE_UPDATE:
			onQuoteUpdate( (QuoteUpdatePacket)pPacket );
			break;

		case SYMBOL_INFO_UPDATE:
			onSymbolInfoUpdate( (SymbolInfoUpdatePacket)pPacket);
			break;
			
		case PROD_INFO_UPDATE:
			onProdInfoUpdate((ProdInfoUpdatePacket)pPacket);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * A non-null reply always posts an Event_SymbolInfoUpdate: with the product body when present,
	 * otherwise the header message, otherwise the network-timeout text.
	 */
	private void onProdInfoUpdate(ProdInfoUpdatePacket pPacket)
	{
		if(pPacket == null)
			return;
		
		if(pPacket.body != null)
		{
			String prodId = pPacket.body.id;
			// A later reply for the same id replaces the earlier entry.
			outBoardSymbols.put(prodId, pPacket.body);
			getEventBus().post(new Event_SymbolInfoUpdate(pPacket.body));
		}
		else if(pPacket.header != null)
		{
			getEventBus().post(new Event_SymbolInfoUpdate(pPacket.header.msg));
		}
		else
		{
			getEventBus().post(new Event_SymbolInfoUpdate(BaseApplication.getInstance().getString(R.string.network_timeout)));
		}
	}
	
	/**
	 * Example: amount "" and dealCount "120" become amount "120" and dealCount null; a non-empty
	 * amount or an empty dealCount leaves both fields untouched.
	 */
	private void fixAmount(QuoteUpdate quote)
	{
		if(TextUtils.isEmpty(quote.amount) && !TextUtils.isEmpty(quote.dealCount))
		{
			// amount 為空時改用 dealCount
			quote.amount = quote.dealCount;
			quote.dealCount = null;
		}
	}
	
	/**
	 * Because dealCount is cleared after the move, a second call on the same update changes
	 * nothing.
	 */
	private void fixVolume(QuoteUpdate quote)
	{
		if(TextUtils.isEmpty(quote.volume) && !TextUtils.isEmpty(quote.dealCount))
		{
			// volume 為空時改用 dealCount
			quote.volume = quote.dealCount;
			quote.dealCount = null;
		}
	}
	
	/**
	 * Applies each entry of a quote-update map to the matching SymbolQuote, choosing the market
	 * from which fields are filled: isIndex first, then cp for options, settleMth for futures,
	 * otherwise stock. The body is cast to Gson's LinkedTreeMap, the map type Gson builds for
	 * untyped JSON objects, so any other body type throws ClassCastException. Fields holding the
	 * text "null" count as empty.
	 */
	@SuppressWarnings("unchecked")
	private void onQuoteUpdate(QuoteUpdatePacket pPacket)
	{
		LinkedTreeMap<String, QuoteUpdate> _Quotes = (LinkedTreeMap<String, QuoteUpdate>) pPacket.serviceResponse.body;
		
		for( Map.Entry<String, QuoteUpdate> entry : _Quotes.entrySet() )
		{
			QuoteUpdate _UpdatedQuote = entry.getValue();
			
			
			if(_UpdatedQuote != null)
			{
				// Each market's SymbolCache comes from the dispatcher, and getSymbol on it yields
				// the quote object that update writes into.
				TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
				// Index updates skip the product-id checks, so they are applied even when prodId
				// is empty.
				if(_UpdatedQuote.isIndex)
				{
					SymbolCache cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Index);
					SymbolQuote quote = cache.getSymbol(_UpdatedQuote.prodId);
					quote.update(_UpdatedQuote);
				}
				else if(!TextUtils.isEmpty(_UpdatedQuote.prodId) && !"null".equals(_UpdatedQuote.prodId))
				{
					// 報價
					if(!TextUtils.isEmpty(_UpdatedQuote.cp) && !"null".equals(_UpdatedQuote.cp))
					{
						// 選擇權
						if(!TextUtils.isEmpty(_UpdatedQuote.price) && !"null".equals(_UpdatedQuote.price) && !TextUtils.isEmpty(_UpdatedQuote.settleMth) && !"null".equals(_UpdatedQuote.settleMth))
						{
							// An option needs strike price and settlement month as well as cp;
							// without them the option part is skipped, though the info step below
							// still runs.
							fixVolume(_UpdatedQuote);
							
							String strPrice = _UpdatedQuote.price;
							if(strPrice.contains(","))
							{
								// 去掉千分位逗號
								strPrice = _UpdatedQuote.price.replace(",", "");
							}
							
							// Normalises the strike to match the key getSymbol uses: "1,050.00"
							// loses its comma to give "1050.00" and then becomes "1050"; "9500.50"
							// becomes "9500.5". A non-numeric price throws NumberFormatException,
							// which ends the loop and leaves later entries unapplied.
							strPrice = new BigDecimal(strPrice).stripTrailingZeros().toPlainString();
							SymbolCache cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Option);
							SymbolQuote quote = cache.getSymbol(_UpdatedQuote.prodId, strPrice, _UpdatedQuote.cp, _UpdatedQuote.settleMth);
							
							// nearlySpots carries a related index quote: checkText receives its
							// product id, and the Index cache entry for that id is updated before
							// the option itself.
							if(_UpdatedQuote.nearlySpots != null)
							{
								fixVolume(_UpdatedQuote);
								quote.checkText(_UpdatedQuote.nearlySpots.prodId);
								
								cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Index);
								SymbolQuote indexQuote = cache.getSymbol(_UpdatedQuote.nearlySpots.prodId);
								indexQuote.update(_UpdatedQuote.nearlySpots);
							}
							
							quote.update(_UpdatedQuote);
						}
					}
					else if(!TextUtils.isEmpty(_UpdatedQuote.settleMth) && !"null".equals(_UpdatedQuote.settleMth))
					{
						// 期貨
						fixVolume(_UpdatedQuote);
						SymbolCache cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures);
						
						// A non-empty exchange sends the update to the OutBoardFutures cache,
						// keyed by id and month, instead of the domestic futures cache.
						if(!TextUtils.isEmpty(_UpdatedQuote.exchange) && !"null".equals(_UpdatedQuote.exchange))
						{
							cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures);
						}
						
						SymbolQuote quote = cache.getSymbol(_UpdatedQuote.prodId, _UpdatedQuote.settleMth);
						quote.update(_UpdatedQuote);
					}
					else
					{
						// 個股
						fixVolume(_UpdatedQuote);
						SymbolCache cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Stock);
						
						SymbolQuote quote = cache.getSymbol(_UpdatedQuote.prodId);
						quote.update(_UpdatedQuote);
						
						// A warrant update also carries its underlying's figures; a new
						// QuoteUpdate holding only id, name, deal price and up/down margin is
						// applied to the underlying's stock quote.
						if(!TextUtils.isEmpty(_UpdatedQuote.targetId))
						{
							// 標的物的報價
							quote = cache.getSymbol(_UpdatedQuote.targetId);
							QuoteUpdate targetUpdate = new QuoteUpdate();
							targetUpdate.prodId = _UpdatedQuote.targetId;
							targetUpdate.prodName = _UpdatedQuote.targetName;
							targetUpdate.dealPrice = _UpdatedQuote.targetDealPrice;
							targetUpdate.upDownMargin = _UpdatedQuote.targetUpDownMargin;
							quote.update(targetUpdate);
						}
					}
				}
				
				// Index info is applied to the Index cache for any non-null entry, whichever
				// branch ran above, after dealCount is moved into amount.
				if(_UpdatedQuote.info != null)
				{
					fixAmount(_UpdatedQuote.info);
					SymbolCache cache = tradeDispatcher.getOrCreateQuoteSubscription(SymbolCache.MarketType.Index);
					SymbolQuote quote = cache.getSymbol(_UpdatedQuote.info.prodId);
					quote.update(_UpdatedQuote.info);
				}
			}
		}
	}
	
	/**
	 * Posts the symbol info when the body was parsed as SymbolInfo, otherwise the service message.
	 * A null packet, response or body posts nothing, and nothing here stores the info; only
	 * saveSymbolInfo fills the cache and file.
	 */
	private void onSymbolInfoUpdate(SymbolInfoUpdatePacket pPacket)
	{
		if(pPacket != null && pPacket.serviceResponse != null && pPacket.serviceResponse.body != null)
		{
			if(pPacket.serviceResponse.body instanceof SymbolInfo)
			{
				getEventBus().post(new Event_SymbolInfoUpdate( (SymbolInfo)pPacket.serviceResponse.body));
			}
			else
			{
				getEventBus().post(new Event_SymbolInfoUpdate(pPacket.serviceResponse.msg));
			}
		}
	}
	
	/**
	 * The application instance must be a MasterApplication or the cast throws ClassCastException.
	 */
	private void sendToWebServer(RequestBasePacket pData)
	{
		BaseApplication application = BaseApplication.getInstance();
		((MasterApplication)application).getMPortal().sendPacket("mPortal/WEBSERVER", pData, 0);
	}
	
	/**
	 * Publishes a request template on the caller's topic through the same portal object the
	 * web-server route uses.
	 */
	private void sendRequest(String topic, RequestTemplateHB request)
	{
		BaseApplication application = BaseApplication.getInstance();
		((MasterApplication)application).getMPortal().sendRequestTemplate(topic, request, 0);
	}
	
	/**
	 * Returns the whole file for a product, read in 1024-character chunks, or an empty string when
	 * the file does not exist; on an IOException the characters read so far are returned.
	 */
	private String loadSymbolInfoFile(String pSymbol) //讀取印花檔案
	{
        BaseApplication app = BaseApplication.getInstance();
        File _ExceptionDir = app.getFilesDir();
        File _Dir = new File(_ExceptionDir + "/ML/SymbolInfoCache/");
        File _File = new File(_Dir, pSymbol + ".txt");
        if(_File.exists())
        {
        	StringBuffer _SymbolInfoRaw = new StringBuffer("");
        	BufferedReader _Buff = null;
        	try
        	{
        		_Buff = new BufferedReader(new FileReader(_File));
        		char[] chars = new char[1024];
        		int _NumReaded = 0;
        		while ((_NumReaded = _Buff.read(chars)) != -1) 
        		{
        			String _ReadString = String.valueOf(chars, 0, _NumReaded);
        			_SymbolInfoRaw.append(_ReadString);
        		}
        		_Buff.close();
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        	finally
        	{
        		IoUtils.close(_Buff);
        	}

        	return _SymbolInfoRaw.toString();
        }
        else
        {
        	return "";
        }
    }
	
	/**
	 * Looks up domestic symbol info in memory and, on a miss, loads the saved file, parses it as a
	 * SYMBOL_INFO_UPDATE packet and caches the body; it returns null when neither source holds the
	 * product. Overseas types read outBoardSymbols directly.
	 */
	SymbolInfo getSymbolInfo(SymbolCache.MarketType marketType, String pProdId)
	{
		if(SymbolCache.MarketType.OutBoardFutures != marketType && SymbolCache.MarketType.OutBoardOption != marketType)
		{
			// 產品訊息的鎖
			readWriteLock.readLock().lock();
			SymbolInfo _Info = cachedSymbols.get(pProdId);
			try
			{
				if(_Info == null)
				{
					// 昇級寫入鎖
					readWriteLock.readLock().unlock();
					// ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is
					// released first; asking for the write lock while still holding it would block
					// this thread forever.
					readWriteLock.writeLock().lock();

					try
					{
						if(_Info == null)
						{
							// Load from cache file
							String _InfoRaw = loadSymbolInfoFile(pProdId);
							if(!TextUtils.isEmpty(_InfoRaw))
							{
								// The file holds whatever text saveSymbolInfo was given; only text
								// that parses as a SYMBOL_INFO_UPDATE packet with a service
								// response yields a cached entry.
								ResponseBasePacket _Packet = PacketFactory.parseResponse(PacketType.SYMBOL_INFO_UPDATE, _InfoRaw);
								if(_Packet != null && _Packet.getDataType() == PacketType.SYMBOL_INFO_UPDATE && ((SymbolInfoUpdatePacket)_Packet).serviceResponse != null)
								{
									_Info = (SymbolInfo) ((SymbolInfoUpdatePacket)_Packet).serviceResponse.body;
									if ( _Info != null )
										cachedSymbols.put(pProdId, _Info);
								}
							}
						}
					}
					finally
					{
						// After the write lock is released, the read lock is taken again so the
						// outer finally's unlock stays balanced; without that step the unlock
						// would throw IllegalMonitorStateException.
						readWriteLock.writeLock().unlock();
					}
					// 復原成讀取鎖
					readWriteLock.readLock().lock();
				}
			}
			finally
			{
				readWriteLock.readLock().unlock();
			}

			return _Info;
		}
		else
		{
			// Overseas info exists only after onProdInfoUpdate stored a reply body; before that
			// this returns null.
			return outBoardSymbols.get(pProdId);
		}
	}
	
	/**
	 * Writes the text to the product's file, replacing earlier content, then stores pInfo in
	 * memory, all under the write lock so getSymbolInfo cannot read the map mid-change. A failed
	 * write is only printed and the in-memory entry is still added. The text must parse back as a
	 * SYMBOL_INFO_UPDATE packet for getSymbolInfo to reload it later.
	 */
	public void saveSymbolInfo(SymbolInfo pInfo, String _SymbolInfoRaw)
	{
        readWriteLock.writeLock().lock();
        try 
        {
            BaseApplication app = BaseApplication.getInstance();
            File _ExceptionDir = app.getFilesDir();
            File _Dir = new File(_ExceptionDir + "/ML/SymbolInfoCache/");
            if (!_Dir.exists())
                _Dir.mkdirs();
            // pInfo.id names the file, so a null pInfo throws here; that exception is only
            // printed, and the finally still releases the lock.
            File _File = new File(_Dir, pInfo.id + ".txt");
            if (!_File.exists())
                _File.createNewFile();

            FileOutputStream _Fout = null;
            OutputStreamWriter _Writer = null;
            try 
            {
                _Fout = new FileOutputStream(_File);
                _Writer = new OutputStreamWriter(_Fout);
                _Writer.write(_SymbolInfoRaw);
                _Writer.flush();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            finally
            {
            	IoUtils.close(_Fout);
            	IoUtils.close(_Writer);
            }
            
            cachedSymbols.put(pInfo.id, pInfo);
        }
        catch(IOException ioException)
        {
        	ioException.printStackTrace();
        }
        catch(Exception exception)
        {
        	exception.printStackTrace();
        }
        finally
        {
        	readWriteLock.writeLock().unlock();
        }
	}
	
	/**
	 * A null, empty or "0" quote type selects web-server packets; any other value gives every
	 * symbol ORDER_BOOK_LV5_MODE and hands off to sendQuoteRequests. A null list sends nothing,
	 * while an empty list takes the multiple-quote branch and sends a packet with no parameters.
	 */
	public void sendQuoteQuery(String quoteFutType, ArrayList<SymbolQuote> symbols)
	{
		if(symbols != null)
		{
			if(TextUtils.isEmpty(quoteFutType) || "0".equals(quoteFutType) )
			{
				if(symbols.size() == 1)
				{
					// 只查一個的時候，不用multiple查詢
					LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
					QueryQuotePacket _Packet = new QuerySingleQuotePacket();
		            _Packet.m_UserID = loginManager.getIdno();
		            _Packet.m_Channel = loginManager.getChannelId();
		            
		            QueryQuotePacket.QueryQuoteParams _Param = _Packet.new QueryQuoteParams();
	            	_Packet.m_Params.add(_Param);
	            	// 根據不同商品設定參數
	            	SymbolQuote symbol = symbols.get(0);
	            	MarketType market = symbol.getMarket();
	            	// The cases fall through. An option sets price and cp "B", then month, blank
	            	// account and broker, then market and symbol; a future starts at month; a
	            	// stock sets only market and symbol. An index sets no fields.
	            	switch(market)
	            	{
	            	case Option:
	            		_Param.price = symbol.getSubcode1();
	            		_Param.cp = "B";
	            	case Futures:
	            		_Param.month = symbol.getSuffix();
	            		_Param.account = "";
	                    _Param.brokerId = "";
	            	case Stock:
	            		_Param.market = symbol.getMarket().getCode();
	                    _Param.symbol = symbol.getCode();
	            		break;
	            		
	            	case Index:
	            		break;
	            		
	            	default:
	            		break;
	            	}
	            	sendToWebServer(_Packet);
				}
				else
				{
		            LoginManager loginManager = BaseApplication.getInstance().getModule(LoginManager.class);
		            QueryQuotePacket _Packet = new QueryMultipleQuotePacket();
		            _Packet.m_UserID = loginManager.getIdno();
		            _Packet.m_Channel = loginManager.getChannelId();
		            
		            // Unlike the single path, every field is copied for each symbol, including cp
		            // from getSubcode2 and the name.
		            for(SymbolQuote symbol:symbols)
		            {
		            	QueryQuotePacket.QueryQuoteParams _Param = _Packet.new QueryQuoteParams();
		            	_Param.price = symbol.getSubcode1();
		            	_Param.cp = symbol.getSubcode2();
		            	_Param.month = symbol.getSuffix();
		            	_Param.market = symbol.getMarket().getCode();
		            	_Param.symbol = symbol.getCode();
		            	_Param.name = symbol.getName();
		                _Param.account = "";
		                _Param.brokerId = "";

		                _Packet.m_Params.add(_Param);
		            }

		            sendToWebServer(_Packet);
				}
	            
			}
			else
			{
				ArrayList<SubscribeMode> subscribeModes = new ArrayList<SubscribeMode>();
				for(SymbolQuote quote:symbols)
				{
					subscribeModes.add(QuoteManager.SubscribeMode.ORDER_BOOK_LV5_MODE);
				}
				sendQuoteRequests(quoteFutType, symbols, subscribeModes);
			}
		}
	}
	
	/**
	 * Splits symbols into three groups by market and sends one request per non-empty group. Each
	 * request gets its own request number, the login token (empty when null) and the app version
	 * in its header. symbols and subscribeModes are paired by index and must be the same size;
	 * otherwise nothing is sent.
	 */
	public void sendQuoteRequests(String quoteFutType, ArrayList<SymbolQuote> symbols, ArrayList<SubscribeMode> subscribeModes)
	{
		int count = symbols.size();
		if(count != subscribeModes.size())
			return; // 數量不符，不處理
		
		// 個股和大盤指數的報價送 mlg/StkQT
        // 國內期貨選擇權的報價送 mlg/FutQT
        // 國外期貨選擇權的報價送 mlg/OBFutQT
            
		HashMap<SymbolQuote, SubscribeMode> stockIndex = new HashMap<SymbolQuote, SubscribeMode>();
		HashMap<SymbolQuote, SubscribeMode> outBoard = new HashMap<SymbolQuote, SubscribeMode>();
		HashMap<SymbolQuote, SubscribeMode> optionFutures = new HashMap<SymbolQuote, SubscribeMode>();
		
		// Keying the groups by SymbolQuote means a symbol listed twice is sent once, with its last
		// mode, and parameters follow HashMap order rather than input order.
		for(int x=0; x<count; x++)
		{
			SymbolQuote symbol = symbols.get(x);
			MarketType market = symbol.getMarket();
			// Market types outside these six cases join no group and are never sent.
			switch(market)
        	{
        	case Stock:
        	case Index:
        		stockIndex.put(symbol, subscribeModes.get(x));
        		break;
        		
        	case OutBoardFutures:
        	case OutBoardOption:
        		outBoard.put(symbol, subscribeModes.get(x));
        		break;
        		
        	case Option:
        	case Futures:
        		optionFutures.put(symbol, subscribeModes.get(x));
        		break;
        	}
		}
		LoginManager login = BaseApplication.getInstance().getModule(LoginManager.class);
		
		String token = login.getToken();
        if(token == null)
            token = "";
        
        TradeDispatcher tradeDispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        // Example with type "1": [stock A LV5, option O LV1, index I INDEX_TARGET] sends {A, I} on
        // the stock topic and {O} on the futures topic, using two request numbers.
        if(stockIndex.size() > 0) // 個股
        {
        	QueryMultipleQuotePacket _Packet = new QueryMultipleQuotePacket();
        	_Packet.m_UserID = login.getIdno();
            _Packet.m_Channel = login.getChannelId();
            
            for(Map.Entry<SymbolQuote, SubscribeMode> symbolMode:stockIndex.entrySet())
            {
            	QueryQuotePacket.QueryQuoteParams _Param = _Packet.new QueryQuoteParams();
            	_Param.price = symbolMode.getKey().getSubcode1();
            	_Param.cp = symbolMode.getKey().getSubcode2();
            	_Param.month = symbolMode.getKey().getSuffix();
            	_Param.market = symbolMode.getKey().getMarket().getCode();
            	_Param.prodId = symbolMode.getKey().getCode();
            	_Param.mode = symbolMode.getValue().getCode();

            	_Packet.m_Params.add(_Param);
            }
            int reqNo = tradeDispatcher.nextRequestNo();
            RequestTemplateHB request = new RequestTemplateHB();
            request.header = new RequestHeader();
            request.header.fun = _Packet.getDataType().getRequestCode();
            request.header.ver = BaseApplication.getInstance().getAppVersion();
            request.header.token = token;
            request.body = _Packet;
            request.header.reqNo = String.valueOf(reqNo);
            sendRequest("mlg/StkQT", request);
        }
        if(outBoard.size() > 0) // 國外
        {
        	QueryMultipleQuotePacket _Packet = new QueryMultipleQuotePacket();
        	_Packet.m_UserID = login.getIdno();
            _Packet.m_Channel = login.getChannelId();
            
            for(Map.Entry<SymbolQuote, SubscribeMode> symbolMode:outBoard.entrySet())
            {
            	QueryQuotePacket.QueryQuoteParams _Param = _Packet.new QueryQuoteParams();
            	// Each overseas parameter also carries the first overseas account from
            	// TradingReportManager, fetched again for every symbol.
            	_Param.account = BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOutBoardAccount();
            	_Param.price = symbolMode.getKey().getSubcode1();
            	_Param.cp = symbolMode.getKey().getSubcode2();
            	_Param.month = symbolMode.getKey().getSuffix();
            	_Param.market = symbolMode.getKey().getMarket().getCode();
            	_Param.prodId = symbolMode.getKey().getCode();
            	_Param.mode = symbolMode.getValue().getCode();
            	
            	_Packet.m_Params.add(_Param);
            }
            
            int reqNo = tradeDispatcher.nextRequestNo();
            RequestTemplateHB request = new RequestTemplateHB();
            request.header = new RequestHeader();
            request.header.fun = _Packet.getDataType().getRequestCode();
            request.header.ver = BaseApplication.getInstance().getAppVersion();
            request.header.token = token;
            request.body = _Packet;
            request.header.reqNo = String.valueOf(reqNo);
            sendRequest("mlg/OBFutQT", request);
        }
        if(optionFutures.size() > 0) // 選擇權期貨
        {
        	// Under a null, empty or "0" quote type, options and futures go through
        	// sendQuoteQuery, which with the same type takes its web-server branch. Their modes
        	// are dropped, and the two methods do not call each other again.
        	if(TextUtils.isEmpty(quoteFutType) || "0".equals(quoteFutType))
			{
				ArrayList<SymbolQuote> _Symbols = new ArrayList<SymbolQuote>(optionFutures.keySet());
				sendQuoteQuery(quoteFutType, _Symbols);
			}
			else
			{
				QueryMultipleQuotePacket _Packet = new QueryMultipleQuotePacket();
	        	_Packet.m_UserID = login.getIdno();
	            _Packet.m_Channel = login.getChannelId();
	            
	            for(Map.Entry<SymbolQuote, SubscribeMode> symbolMode:optionFutures.entrySet())
	            {
	            	QueryQuotePacket.QueryQuoteParams _Param = _Packet.new QueryQuoteParams();
	            	_Param.price = symbolMode.getKey().getSubcode1();
	                _Param.cp = symbolMode.getKey().getSubcode2();
	                _Param.month = symbolMode.getKey().getSuffix();
	                _Param.market = symbolMode.getKey().getMarket().getCode();
	                _Param.prodId = symbolMode.getKey().getCode();
	                _Param.mode = symbolMode.getValue().getCode();
	                
	                _Packet.m_Params.add(_Param);
	            }
	            
	            int reqNo = tradeDispatcher.nextRequestNo();
	            RequestTemplateHB request = new RequestTemplateHB();
	            request.header = new RequestHeader();
	            request.header.fun = _Packet.getDataType().getRequestCode();
	            request.header.ver = BaseApplication.getInstance().getAppVersion();
	            request.header.token = token;
	            request.body = _Packet;
	            request.header.reqNo = String.valueOf(reqNo);
	            sendRequest("mlg/FutQT", request);
			}
        }
	}
	
	/**
	 * Takes the login's quote type, so on the request-template path every symbol is sent with
	 * ORDER_BOOK_LV5_MODE.
	 */
	public void subscribeQuotes(ArrayList<SymbolQuote> symbols)
	{
		LoginManager login = BaseApplication.getInstance().getModule(LoginManager.class);
		String quoteFutType = login.getQuoteFutType();
		sendQuoteQuery(quoteFutType, symbols);
	}
	
	/**
	 * Keeps the caller's per-symbol modes, such as those built by handleQuoteRequest.
	 */
	public void subscribeQuotesWithModes(ArrayList<SymbolQuote> symbols, ArrayList<SubscribeMode> subscribeModes)
	{
		LoginManager login = BaseApplication.getInstance().getModule(LoginManager.class);
		String quoteFutType = login.getQuoteFutType();
		sendQuoteRequests(quoteFutType, symbols, subscribeModes);
	}
	
	/**
	 * Overseas types always query the overseas quote topic and get no cached answer here;
	 * onProdInfoUpdate handles a PROD_INFO_UPDATE reply. Domestic types post the cached info from
	 * getSymbolInfo at once when present and query the web server otherwise.
	 */
	public void requestSymbolInfo(MarketType marketType, String pProdId)
	{
		LoginManager login = BaseApplication.getInstance().getModule(LoginManager.class);
		if(SymbolCache.MarketType.OutBoardFutures == marketType || SymbolCache.MarketType.OutBoardOption == marketType)
		{
			TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
			int reqNo = dispatcher.nextRequestNo();
			
			QueryProdInfoPacket packet = new QueryProdInfoPacket();
			packet.header = new RequestHeader();
			packet.header.fun = packet.getDataType().getRequestCode();
			packet.header.ver = BaseApplication.getInstance().getAppVersion();
			packet.header.token = login.getToken();
			packet.header.reqNo = String.valueOf(reqNo);
			
			packet.body = new QueryProdInfo();
			packet.body.id = pProdId;
			packet.body.market = marketType.getCode();
			
			sendRequest("mlg/OBFutQT", packet);
		}
		else
		{
			String marketCode = marketType.getCode();
	        // Options are queried with the market code "OB" instead of their own code. The code is
	        // used only in the web-server query; the cache lookup goes by product id alone.
	        if(marketType == MarketType.Option)
	        	marketCode = "OB";

	        SymbolInfo _Info = getSymbolInfo(marketType, pProdId);
	        
	        if(_Info != null)
	        {
	        	getEventBus().post(new Event_SymbolInfoUpdate(_Info));
	        }
	        else
	        {
	        	QuerySymbolInfoPacket _Packet = new QuerySymbolInfoPacket();
	            _Packet.m_UserID = login.getIdno();
	            _Packet.m_Channel = login.getChannelId();
	            _Packet.m_AppVersion = BaseApplication.getInstance().getAppVersion();
	            
	            QuerySymbolInfoPacket.QuerySymbolInfoParams _Param = _Packet.new QuerySymbolInfoParams();
	            
	            _Param.m_Market = marketCode;
	            _Param.m_ProdId = pProdId;

	            _Packet.m_Params.add(_Param);
	            sendToWebServer(_Packet);
	        }
		}
	}
	
	
	/**
	 * Empties the in-memory cache and deletes each file directly inside the cache directory under
	 * the write lock, then posts Event_DestroySymbolInfo after the lock is released.
	 * outBoardSymbols is left as it is, and any exception is printed with the event still posted.
	 */
	public void clearSymbolInfoCache()
	{
		readWriteLock.writeLock().lock();
		try
		{
			cachedSymbols.clear();
			
			BaseApplication app = BaseApplication.getInstance();
            File _ExceptionDir = app.getFilesDir();
            File _Dir = new File(_ExceptionDir + "/ML/SymbolInfoCache/");
            if(_Dir.exists())
            {
            	File[] files = _Dir.listFiles();
            	if(files != null && files.length > 0)
            	{
            		for(File file:files)
            		{
            			file.delete();
            		}
            	}
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		
		getEventBus().post(new Event_DestroySymbolInfo());
	}
	
	/**
	 * Sends an unsubscribe packet on the web-server route, then the same request, under a single
	 * request number, on all three quote topics, so subscriptions on any route are cancelled.
	 */
	public void unsubscribeQuotes()
	{
		LoginManager _LoginManager = BaseApplication.getInstance().getModule(LoginManager.class);
		UnsubscribeQuotePacket packet = new UnsubscribeQuotePacket();
        packet.m_UserID = _LoginManager.getIdno();
        packet.m_Channel = _LoginManager.getChannelId();
        
        sendToWebServer(packet);
        
        String token = BaseApplication.getInstance().getModule(LoginManager.class).getToken();
        if(token == null)
            token = "";
        
        TradeDispatcher dispatcher = BaseApplication.getInstance().getModule(TradeDispatcher.class);
        int reqNo = dispatcher.nextRequestNo();
        RequestTemplateHB request = new RequestTemplateHB();
        request.header = new RequestHeader();
        request.header.fun = packet.getDataType().getRequestCode();
        request.header.ver = BaseApplication.getInstance().getAppVersion();
        request.header.token = token;
        request.body = packet;
        request.header.reqNo = String.valueOf(reqNo);
        
        sendRequest("mlg/StkQT", request); // 國內個股
        sendRequest("mlg/OBFutQT", request); // 國外
        sendRequest("mlg/FutQT", request); // 國內期貨選擇權
	}
}
