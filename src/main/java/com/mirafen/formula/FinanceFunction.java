/*
 * Computes spreadsheet financial functions. These cover accrued interest, coupon-schedule queries,
 * depreciation, cumulative payments, discount and T-bill figures, bond price, yield and duration,
 * rate conversion and month shifting, all in one class dispatched on a small id. The
 * package-private constructor builds and registers one instance per function with its
 * argument-count bounds. evaluate switches on that id, walks the argument chain from firstArg with
 * next(), validates, and writes either a value or error code 6 into the first argument's range.
 * The evaluator's CalendarDate fields and its frequency, basis, couponCount, fraction and
 * discountRate fields act as shared scratch, so each case must set them before calling the helpers
 * that read them. The coupon helpers build the schedule backward from maturity's month and day:
 * prevCouponDate finds the coupon on or before a date, nextCouponDate steps one period on, and the
 * day-count helpers measure around them.
 */
package com.mirafen.formula;

import com.mirafen.collation.CalendarDate;

/**
 * Each registered instance stands for one function, and its functionId picks the branch of
 * evaluate that runs.
 */
public class FinanceFunction extends AnalysisFunction
{
	/**
	 * Case selector for evaluate, 0 to 34 as assigned in the registration table. It is separate
	 * from the id handed to the superclass.
	 */
	byte functionId;

	/**
	 * Builds the whole function table. Each entry is created, registered, initialized and then
	 * given flagBits 4128. Because flagBits is written after initialize, any value initialize
	 * leaves there is replaced. The instance this constructor builds only creates the others, and
	 * its own functionId stays at the default 0.
	 */
	FinanceFunction()
	{
		// all of these are from the Analysis Toolpak.
		FinanceFunction f;
		// Arguments are: case id, function name, the id passed to the superclass, and the minimum
		// and maximum argument counts. Accrint here accepts six or seven arguments.
		f = new FinanceFunction((byte)0, "Accrint", 1073742117, 6, 7);
		f.register();
		f.initialize();
		// The same flag value is set on all 35 entries of the table.
		f.flagBits = 4128;
		f = new FinanceFunction((byte)1, "Accrintm", 1073742118, 3, 5);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)2, "Amordegrc", 1073742119, 6, 7);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)3, "Amorlinc", 1073742120, 6, 7);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)4, "Coupdaybs", 1073742121, 3, 4);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)5, "Coupdays", 1073742122, 3, 4);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)6, "Coupdaysnc", 1073742123, 3, 4);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)7, "Coupncd", 1073742124, 3, 4);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)8, "Coupnum", 1073742125, 3, 4);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)9, "Couppcd", 1073742126, 3, 4);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)10, "Cumipmt", 1073742127, 6, 6);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)11, "Cumprinc", 1073742128, 6, 6);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)12, "Disc", 1073742129, 4, 5);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)13, "Duration", 1073742132, 5, 6);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)14, "Effect", 1073742133, 2, 2);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)15, "Intrate", 1073742135, 4, 5);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)16, "Mduration", 1073742136, 5, 6);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)17, "Nominal", 1073742137, 2, 2);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)18, "Oddfprice", 1073742138, 8, 9);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)19, "Oddfyield", 1073742139, 8, 9);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)20, "Oddlprice", 1073742140, 7, 8);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)21, "Oddlyield", 1073742141, 7, 8);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)22, "Price", 1073742142, 6, 7);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)23, "Pricedisc", 1073742143, 4, 5);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)24, "Pricemat", 1073742144, 5, 6);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)25, "Received", 1073742145, 4, 5);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)26, "Tbilleq", 1073742146, 3, 3);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)27, "Tbillprice", 1073742147, 3, 3);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)28, "Tbillyield", 1073742148, 3, 3);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)29, "Yield", 1073742151, 6, 7);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)30, "Yielddisc", 1073742152, 4, 5);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)31, "Yieldmat", 1073742153, 5, 6);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		// Edate and Eomonth are month-shifting date functions that share addMonths rather than the
		// coupon helpers.
		f = new FinanceFunction((byte)32, "Edate", 1073742072, 2, 2);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)33, "Eomonth", 1073742073, 2, 2);
		f.register();
		f.initialize();
		f.flagBits = 4128;
		f = new FinanceFunction((byte)34, "YearFrac", 1073742076, 2, 3);
		f.register();
		f.initialize();
		f.flagBits = 4128;
	}

	/**
	 * Forwards name, id and the argument-count bounds to AnalysisFunction together with fixed
	 * values, and keeps the case id for dispatch.
	 */
	public FinanceFunction(byte functionId, String name, int id,int minArgCount, int maxArgCount)
	{
		super(name,id, true, 0xff, minArgCount, maxArgCount, (short)-1);
		this.functionId = functionId;
	}

	/**
	 * When a case finishes, its result or error code 6 sits in r1, the first argument's range.
	 * Cases that fail checkArgs or a number test return without writing anything here.
	 */
	@Override
	public void evaluate(FormulaEvaluator interpreter, int argCount)
	{
		// Shared scratch for the cases below; each case reads its own arguments into them again.
		int i, j, k;
		CellRange r1;
		CellRange r2;
		CellRange r3;
		CellRange r4;
		CellRange r5;
		CellRange r6;
		switch (functionId)
		{
			case 34: //"YearFrac", 1073742076, 2, 3);
			{
				// fraction of a year between two dates; the optional basis selects the day count:
				// 0 = US (NASD) 30/360
				// 1 = actual/actual
				// 2 = actual/360
				// 3 = actual/365
				// 4 = European 30/360

				// first two parameters are date in excel numeric format
				if(!interpreter.checkArgs(argCount)) return;
				// last parameter is the basis.
				r1 = interpreter.firstArg();
				// The int cast drops any fractional part of the date serial, so a time of day is
				// ignored.
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				int method = 0;
				if(argCount == 3)
				{
					r3 = r2.next();
					method = (int)r3.numberValue();
				}
				// A failed setSerial, meaning a date the calendar cannot hold, or a basis outside
				// 0 to 4, gives error 6.
				if(!interpreter.issueDate.setSerial(i,0)  || !interpreter.settlementDate.setSerial(j,0) || method < 0 || method > 4)
				{
					r1.setError((short)6);
					return;
				}
				// The order is normalised so the earlier date comes first. The evaluator's date
				// objects are swapped as well, and that exchange persists after the call. Equal
				// dates are also swapped, which changes nothing.
				if(i >= j)
				{
					int temp = i;
					i = j;
					j = temp;
					// swap them.
					CalendarDate c = interpreter.issueDate;
					interpreter.issueDate = interpreter.settlementDate;
					interpreter.settlementDate = c;
				}
				// With equal dates yearFraction measures zero days, so the result is 0 for any
				// basis.
				r1.setValue(yearFraction(method, interpreter.issueDate, interpreter.settlementDate, interpreter.workDate));
				return;
			}

			// these are all depreciation functions for calculating depreciation based on different rules.
			case 3: //"Amorlinc", 1073742120, 6, 7);
			{
				if(!interpreter.checkArgs(argCount)) return;

				// the last parameter is the basis
				r1 = interpreter.firstArg();
				// Argument order is cost, purchase date, end of the first period, salvage, the
				// period asked for, rate, and optionally the basis.
				double cost = r1.numberValue();
				r2 = r1.next();
				int datePurchased = (int)r2.numberValue();
				r3 = r2.next();
				int firstPeriod = (int)r3.numberValue();
				r4 = r3.next();
				double salvage = r4.numberValue();
				r5 = r4.next();
				int period = (int)r5.numberValue();
				r6 = r5.next();
				double rate = r6.numberValue();
				// The basis is kept in interpreter.basis. When it is not given it defaults to 0,
				// and basis 2 is rejected.
				if(argCount != 7)
					interpreter.basis = 0;
				else
				{
					CellRange r7 = r6.next();
					interpreter.basis = (int)r7.numberValue();
				}

				// Besides the range checks, the purchase date must fall strictly before the end of
				// the first period, and a cost of zero or less is rejected.
				if(!interpreter.settlementDate.setSerial(datePurchased, 0) || !interpreter.maturityDate.setSerial(firstPeriod, 0) || period < 0 || rate < 0.0 || salvage < 0.0 || cost <= 0.0 || interpreter.basis < 0 || interpreter.basis == 2 || interpreter.basis > 4 || datePurchased >= firstPeriod)
				{
					r1.setError((short)6);
					return;
				}

				double dTotal = 0.0;
				double dRemaining = cost;
				double yearFrac = yearFraction(interpreter.basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate);
				// For actual/actual, the first period's fraction is recomputed as actual days over
				// the length of the purchase year. For example, 100 days in a non-leap year gives
				// 100/365 ≈ 0.274.
				if(interpreter.basis == 1)
					yearFrac = (firstPeriod - datePurchased) / (CalendarDate.isLeapYear(interpreter.settlementDate.year) ? 366.0 : 365.0);
				double dDepreciation;
				// Period 0 is prorated by yearFrac and later periods take the full cost*rate.
				// dRemaining is the running book value. When it drops below salvage, that period
				// is cut by the shortfall. For example, with cost 1000, rate 0.3, salvage 100 and
				// yearFrac 0.5, the periods give 150, 300, 300, then 300−150=150, and from then on
				// 0.
				for(k = 0; ; k++)
				{
					dDepreciation = cost * rate * (k != 0 ? 1.0 : yearFrac);
					dRemaining -= dDepreciation;
					// never depreciate below the salvage value
					if(dRemaining < salvage)
						dDepreciation -= salvage - dRemaining;
					if(dDepreciation <= 0.0)
					{
						dDepreciation = 0.0;
						break;
					}
					// The loop ends at the requested period or as soon as depreciation reaches
					// zero, so periods past full depreciation yield 0.
					if(k == period)
						break;
				}
				r1.setValue(dDepreciation);
				return;
			}

			case 2: //"Amordegrc", 1073742119, 6, 7);
			{
				if(!interpreter.checkArgs(argCount)) return;

				// the last parameter is the basis
				r1 = interpreter.firstArg();
				double cost = r1.numberValue();
				r2 = r1.next();
				int datePurchased = (int)r2.numberValue();
				r3 = r2.next();
				int firstPeriod = (int)r3.numberValue();
				r4 = r3.next();
				double salvage = r4.numberValue();
				r5 = r4.next();
				int period = (int)r5.numberValue();
				r6 = r5.next();
				double rate = r6.numberValue();
				// lifeTime is the asset life implied by the rate. A rate of 0 makes it infinite,
				// because double division does not throw.
				double lifeTime = 1.0 / rate;
				if(argCount != 7)
					interpreter.basis = 0;
				else
				{
					CellRange r7 = r6.next();
					interpreter.basis = (int)r7.numberValue();
				}

				// The lifeTime term rejects lives below 3 and lives strictly between 4 and 5. It
				// accepts 3 to 4 inclusive and anything from 5 up. For example, rate 0.22 gives a
				// life of about 4.55, which is rejected.
				if(!interpreter.settlementDate.setSerial(datePurchased, 0) || !interpreter.maturityDate.setSerial(firstPeriod, 0) || period < 0 || rate < 0.0 || salvage < 0.0 || cost <= 0.0 || interpreter.basis < 0 || interpreter.basis == 2 || interpreter.basis > 4 || !((!(lifeTime < 3.0) && !(lifeTime > 4.0)) || !(lifeTime < 5.0)) || datePurchased >= firstPeriod)
				{
					r1.setError((short)6);
					return;
				}

				// The degressive coefficient is 1.5 up to a life of 4, 2.0 above 4 up to 6, and
				// 2.5 above 6.
				double dCoefficient = 1.5;
				if(lifeTime > 4.0)
				{
					if(lifeTime > 6.0)
						dCoefficient = 2.5;
					else
						dCoefficient = 2.0;
				}
				double dfirstDepreciation = 0;
				double dDepreciation = dfirstDepreciation;
				double yearFrac = yearFraction(interpreter.basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate);
				if(interpreter.basis == 1)
					yearFrac = (firstPeriod - datePurchased) / (CalendarDate.isLeapYear(interpreter.settlementDate.year) ? 366.0 : 365.0);
				// The whole-year life marks the last two periods: the one before it writes off
				// half of the remaining value and the one at it writes off the rest.
				int nPermanentLifeTime = (int)lifeTime;
				// In this loop, cost is the remaining book value, not the original cost. For
				// example, with cost 2400, rate 0.15 (life ≈ 6.67, coefficient 2.5) and a full
				// first period, the values are 900, then round(1500×0.375)=563, then
				// round(937×0.375)=351.
				for(k = 0; ; k++)
				{
					dDepreciation = cost * rate * (k != 0 ? 1.0 : yearFrac) * dCoefficient;
					if(k == nPermanentLifeTime - 1)
						dDepreciation = 0.5 * cost;
					else
					if(k == nPermanentLifeTime)
						dDepreciation = cost;
					// Each period's amount is rounded to a whole unit before it is subtracted, so
					// the book value stays whole.
					dDepreciation = Math.round(dDepreciation);
					// Once the book value is below salvage, the result is 0 for this and all later
					// requested periods.
					if(cost < salvage)
					{
						dDepreciation = 0;
						break;
					}
					else
					{
						// The book value is reduced only after the salvage check, so the period
						// that crosses salvage still writes off its full rounded amount.
						cost -= dDepreciation;
						if(k == period)
							break;
					}
				}
				r1.setValue(dDepreciation);
				return;
			}

			case 1: //"Accrintm", 1073742118, 3, 5);
			{
				// Arguments are issue date, settlement date, rate, and optionally par and basis.
				// Interest accrues from issue to settlement.
				if(!interpreter.checkArgs(3)) return;
				// (par * rate) * yearfraction(issue to maturity)
				r1 = interpreter.firstArg();
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				if(!interpreter.issueDate.setSerial(i,0) || !interpreter.settlementDate.setSerial(j,0) || i >= j)
				{
					r1.setError((short)6);
					return;
				}
				r3 = r2.next();
				double dRate = r3.numberValue();
				// Par defaults to 1000 when the fourth argument is absent or empty.
				double dPar = 1000.0;
				int nBasis = 0;
				if(argCount > 3)
				{
					r4 = r3.next();
					// An empty par cell keeps the default. A non-empty cell that is not a number
					// passes its error on through propagateError.
					if(!r4.isEmpty())
					{
						if(!r4.isNumber(interpreter))
						{
							interpreter.propagateError(argCount);
							return;
						}
						dPar = r4.numberValue();
					}
					if(argCount > 4)
					{
						r5 = r4.next();
						if(!r5.isNumber(interpreter))
						{
							interpreter.propagateError(argCount);
							return;
						}
						nBasis = (int)r5.numberValue();
					}
				}
				// The rate and par must be positive and the basis must lie in 0 to 4.
				if(dRate <= 0.0 || dPar <= 0.0 || nBasis < 0 || nBasis > 4)
				{
					r1.setError((short)6);
					return;
				}
				// For example, par 1000, rate 0.1 and a year fraction of 0.2 give 20.
				r1.setValue(dPar * dRate * yearFraction(nBasis, interpreter.issueDate, interpreter.settlementDate, interpreter.workDate));
				return;
			}

			case 0: //"Accrint", 1073742117, 6, 7);
			{
				// Arguments are issue, first interest, settlement, rate, par, frequency, and
				// optionally basis. The issue date must come strictly before settlement.
				if(!interpreter.checkArgs(4)) return;
				r1 = interpreter.firstArg();
				int issue = (int)r1.numberValue();
				r2 = r1.next();
				int firstInterest = (int)r2.numberValue();
				r3 = r2.next();
				int settlement = (int)r3.numberValue();
				// The first interest date only has to be a valid date. Its position relative to
				// issue and settlement is not checked.
				if(!interpreter.issueDate.setSerial(issue,0) || !interpreter.firstCouponDate.setSerial(firstInterest, 0) || !interpreter.settlementDate.setSerial(settlement,0) || issue >= settlement)
				{
					r1.setError((short)6);
					return;
				}
				r4 = r3.next();
				double par;
				double dRate = r4.numberValue();
				// As in Accrintm, an empty par cell leaves par at 1000.
				par = 1000.0;
				int frequency;
				double accruedInterest;
				int basis;
				r5 = r4.next();
				if(!r5.isEmpty())
				{
					if(!r5.isNumber(interpreter))
					{
						interpreter.propagateError(argCount);
						return;
					}
					par = r5.numberValue();
				}
				r6 = r5.next();
				// Unlike par, the frequency cell must hold a number; anything else propagates an
				// error.
				if(!r6.isNumber(interpreter))
				{
					interpreter.propagateError(argCount);
					return;
				}
				frequency = (int)r6.numberValue();

				basis = 0;
				if(argCount == 7)
				{
					r6 = r6.next();
					if(!r6.isNumber(interpreter))
					{
						interpreter.propagateError(argCount);
						return;
					}
					basis = (int)r6.numberValue();
				}

				// Only annual, semiannual and quarterly coupons (1, 2, 4) are accepted.
				if(dRate <= 0.0 || par <=0.0 || basis < 0 || basis > 4 || (frequency != 1 && frequency != 2 && frequency != 4))
				{
					r1.setError((short)6);
					return;
				}

				// the coupon schedule is anchored on the first interest date,
				// or on its anniversary after the settlement year.
				if(interpreter.firstCouponDate.serial > interpreter.settlementDate.serial)
					interpreter.maturityDate.setSerial((int)interpreter.firstCouponDate.serial, 0);
				else
				{
					// The evaluator's maturityDate serves here only as the anchor whose month and
					// day define the coupon schedule. A 29 February anniversary in a non-leap year
					// is moved to the 28th.
					interpreter.maturityDate.year = (short)(interpreter.settlementDate.year + 1);
					interpreter.maturityDate.month = interpreter.firstCouponDate.month;
					interpreter.maturityDate.day = interpreter.firstCouponDate.day;
					if(!CalendarDate.isLeapYear(interpreter.maturityDate.year) && interpreter.maturityDate.month == 2 && interpreter.maturityDate.day == 29)
						interpreter.maturityDate.day = 28;
					// update is needed after writing year, month and day directly, because the
					// coupon helpers compare serials.
					interpreter.maturityDate.update();
				}

				accruedInterest = 0.0;
				// The loop steps from issue one coupon at a time. Each step adds the fraction of
				// the period between the current date and the next coupon. After the loop,
				// issueDate holds the first coupon on or after settlement.
				while(interpreter.issueDate.serial < interpreter.settlementDate.serial)
				{
					double dDays = couponDaysToNext(interpreter.issueDate, interpreter.maturityDate, frequency, basis, interpreter.workDate);
					double dPeriod = couponPeriodDays(interpreter.issueDate, interpreter.maturityDate, frequency, basis, interpreter.workDate);
					accruedInterest += dDays / dPeriod;
					nextCouponDate(interpreter.issueDate, interpreter.maturityDate, frequency, basis, interpreter.nextDate);
					// swap them.
					CalendarDate c = interpreter.nextDate;
					interpreter.nextDate = interpreter.issueDate;
					interpreter.issueDate = c;
				}
				// If the last coupon passed lies beyond settlement, the part of that period after
				// settlement was over-counted and is taken back off.
				if(interpreter.issueDate.serial > interpreter.settlementDate.serial)
				{
					double dDays = couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, frequency, basis, interpreter.workDate);
					double dPeriod = couponPeriodDays(interpreter.settlementDate, interpreter.maturityDate, frequency, basis, interpreter.workDate);
					accruedInterest -= dDays / dPeriod;
				}
				// The accrued periods are turned into money: for example, 1.5 periods at par 1000,
				// rate 0.06 and frequency 2 give 1000×0.06×1.5/2 = 45.
				r1.setValue(par * dRate * accruedInterest / (double)frequency);
				return;
			}

			// the coupon functions.
			case 4: //"Coupdaybs", 1073742121, 3, 4);
				// The coupon cases read their arguments through validateArgs. It leaves
				// settlement, maturity, frequency and basis in the evaluator, and the helper
				// called next depends on those.
				if(!validateArgs(interpreter, argCount)) return;
				r1 = interpreter.firstArg();
				r1.setValue(couponDaysBefore(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate));
				return;

			case 5: //"Coupdays", 1073742122, 3, 4);
				if(!validateArgs(interpreter, argCount)) return;
				r1 = interpreter.firstArg();
				r1.setValue(couponPeriodDays(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate));
				return;
			case 6: //"Coupdaysnc", 1073742123, 3, 4);
				if(!validateArgs(interpreter, argCount)) return;
				r1 = interpreter.firstArg();
				r1.setValue(couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate));
				return;
			case 7: //"Coupncd", 1073742124, 3, 4);
				if(!validateArgs(interpreter, argCount)) return;
				// nextCouponDate writes the coupon date into workDate, and that date's serial
				// becomes the result.
				if(nextCouponDate(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate))
					interpreter.firstArg().setValue(interpreter.workDate.serial);
				else
					interpreter.firstArg().setError((short)6);
				return;
			case 9: //"Couppcd", 1073742126, 3, 4);
				if(!validateArgs(interpreter, argCount)) return;
				if(prevCouponDate(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate))
					interpreter.firstArg().setValue(interpreter.workDate.serial);
				else
					interpreter.firstArg().setError((short)6);
				return;
			case 8: //"Coupnum", 1073742125, 3, 4);
				if(!validateArgs(interpreter, argCount)) return;
				r1 = interpreter.firstArg();
				// monthsBetween counts the coupon periods from the coupon on or before settlement
				// up to maturity, for example 30 months at frequency 2 gives 5.
				r1.setValue(monthsBetween(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate));
				return;

			// Cumprinc falls through into Cumipmt's code, and functionId decides which part of
			// each payment is summed.
			case 11: //"Cumprinc", 1073742128, 6, 6);
			case 10: //"Cumipmt", 1073742127, 6, 6);
			{
				if(!interpreter.checkArgs(argCount)) return;

				// rate
				// terms
				// presentValue
				// startPeriod
				// endPeriod
				// type, 0 = arrears, 1 = in advance
				r1 = interpreter.firstArg();
				double rate = r1.numberValue();
				r2 = r1.next();
				int terms = (int)r2.numberValue();
				r2 = r2.next();
				double presentValue = r2.numberValue();
				r2 = r2.next();
				int startPeriod = (int)r2.numberValue();
				r2 = r2.next();
				int endPeriod = (int)r2.numberValue();
				r2 = r2.next();
				int type = (int)r2.numberValue();
				// Periods are 1-based. The requested range must lie inside 1..terms, and the type
				// must be 0 or 1.
				if(rate <= 0.0 || presentValue <= 0.0 || terms <= 0 || (type != 0 && type != 1) || startPeriod < 1 || endPeriod < startPeriod || endPeriod > terms)
				{
					r1.setError((short)6);
					return;
				}

				// pvFromPmt writes its figure into r1. The loop below reads it back from r1.value
				// as the fixed per-period payment, and an error left in r1 ends the case with that
				// error.
				DayCount.pvFromPmt(r1, rate, terms, presentValue, null, type == 1);
				if(r1.isError())
					return;
				double pmt2 = r1.value;
				double sum = 0.0;
				// The loop starts at period 1 regardless of startPeriod, because the balance has
				// to be rolled forward through the earlier periods before their interest is right.
				for(i = 1; i <= endPeriod; i++)
				{
					// p is the interest on the current balance, so it is negative for a positive
					// balance. With payment in advance the first period carries no interest. For
					// example, balance 1000 at rate 0.01 gives p = −10.
					double p = type != 1 || i != 1 ? -presentValue * rate : 0;
					double p2 = pmt2 - p;
					// p2 is the principal part, payment minus interest. Adding it shrinks the
					// balance seen by the next period. The else below pairs with the inner if, so
					// only periods from startPeriod on are summed.
					presentValue += p2;
					// Cumprinc sums the principal part, Cumipmt the interest part
					if(i >= startPeriod)
						if(functionId == 11)
							sum += p2;
						else
							sum += p;
				}
				r1.setValue(sum);
				return;
			}
		case 12: //"Disc", 1073742129, 4, 5);
			{
				if(!interpreter.checkArgs(argCount)) return;

				r1 = interpreter.firstArg();
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				r2 = r2.next();
				double price = r2.numberValue();
				r2 = r2.next();
				double redemption = r2.numberValue();
				int basis;
				if(argCount == 5)
				{
					r2 = r2.next();
					basis = (int)r2.numberValue();
				}
				else
					basis = 0;

				if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || price <= 0.0 || redemption <= 0.0 || basis < 0 || basis > 4 || i >= j)
				{
					r1.setError((short)6);
					return;
				}
				// Discount rate from price and redemption: for example, price 97, redemption 100
				// and a year fraction of 0.5 give 3/50 = 0.06.
				r1.setValue((redemption - price) / (redemption * yearFraction(basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate)));
				return;
			}

		case 13: //"Duration", 1073742132, 5, 6);
			{
				if(!interpreter.checkArgs(argCount)) return;
				r1 = interpreter.firstArg();
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				r2 = r2.next();
				double coupon = r2.numberValue();
				r2 = r2.next();
				double yield = r2.numberValue();
				r2 = r2.next();
				// Frequency and basis are stored in the evaluator rather than in locals, because
				// duration() reads them from there.
				interpreter.frequency = (int)r2.numberValue();
				if(argCount == 6)
				{
					r2 = r2.next();
					interpreter.basis = (int)r2.numberValue();
				}
				else
					interpreter.basis = 0;

				if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || coupon < 0.0 || yield < 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4 || i >= j)
				{
					r1.setError((short)6);
					return;
				}
				// duration() also uses workDate as scratch and relies on the settlement and
				// maturity dates set by the check above.
				r1.setValue(duration(interpreter, coupon, yield));
				return;
			}

		case 14: //"Effect", 1073742133, 2, 2);
			if(!interpreter.checkArgs(2)) return;
			{
				r1 = interpreter.firstArg();
				double dNominalRate = r1.numberValue();
				// The period count is truncated by the int cast, so 4.9 periods count as 4.
				int periodsPerYear = (int)r1.next().numberValue();
				if(dNominalRate <= 0.0 ||  periodsPerYear < 1)
					r1.setError((short)6);
				else
					r1.setValue(Math.pow(1.0 + (dNominalRate / (double)periodsPerYear), periodsPerYear) - 1.0);
				return;
			}

		case 15: //"Intrate", 1073742135, 4, 5);
		case 30: //"Yielddisc", 1073742152, 4, 5);
			{
				if(!interpreter.checkArgs(argCount)) return;

				r1 = interpreter.firstArg();
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				r2 = r2.next();
				double price = r2.numberValue();
				r2 = r2.next();
				double redemption = r2.numberValue();
				int basis;
				if(argCount == 5)
				{
					r2 = r2.next();
					basis = (int)r2.numberValue();
				}
				else
					basis = 0;

				if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || price <= 0.0 || redemption <= 0.0 || basis < 0 || basis > 4 || i >= j)
				{
					r1.setError((short)6);
					return;
				}
				// This is the same formula as Disc, but the divisor is price: for example, price
				// 97, redemption 100 and a year fraction of 0.5 give 3/48.5 ≈ 0.0619.
				r1.setValue((redemption - price) / (price * yearFraction(basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate)));
				return;
			}

		case 16: //"Mduration", 1073742136, 5, 6);
			{
				if(!interpreter.checkArgs(argCount)) return;
				r1 = interpreter.firstArg();
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				r2 = r2.next();
				double coupon = r2.numberValue();
				r2 = r2.next();
				double yield = r2.numberValue();
				r2 = r2.next();
				interpreter.frequency = (int)r2.numberValue();
				if(argCount == 6)
				{
					r2 = r2.next();
					interpreter.basis = (int)r2.numberValue();
				}
				else
					interpreter.basis = 0;

				if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || coupon < 0.0 || yield < 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4 || i >= j)
				{
					r1.setError((short)6);
					return;
				}

				// Modified duration divides Macaulay duration by one period's growth factor: for
				// example, 4 years at yield 0.08 and frequency 2 gives 4/1.04 ≈ 3.846.
				r1.setValue(duration(interpreter, coupon, yield) / (1.0 + (yield / (double)interpreter.frequency)));
				return;
			}

		case 17: //"Nominal", 1073742137, 2, 2);
			if(!interpreter.checkArgs(2)) return;
			{
				r1 = interpreter.firstArg();
				double effectiveRate = r1.numberValue();
				double periodsPerYear = r1.next().numberValue();
				// Positive counts below Long.MAX_VALUE are truncated to whole numbers, for example
				// 12.7 becomes 12. Other values keep their fraction and meet the check below.
				if(periodsPerYear < Long.MAX_VALUE && periodsPerYear > 0.0)
					periodsPerYear = (long)periodsPerYear;
				if( effectiveRate <= 0.0 || periodsPerYear < 1)
				{
					r1.setError((short)6);
					return;
				}
				// This inverts Effect: for example, an effective 0.1268 over 12 periods gives
				// about 0.12.
				r1.setValue(periodsPerYear * (Math.pow( effectiveRate + 1.0, 1.0 / periodsPerYear) - 1.0));
				return;
			}

		// these are all bond functions of the analysis toolpak.
		case 18: //"Oddfprice", 1073742138, 8, 9);
		{
			if(!interpreter.checkArgs(argCount)) return;

			// first parameter is the settlement date.
			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			int issue = (int)r2.numberValue();
			r2 = r2.next();
			int firstInterest = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double yield = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			r2 = r2.next();
			interpreter.frequency = (int)r2.numberValue();
			if(argCount == 9)
			{
				r2 = r2.next();
				interpreter.basis = (int)r2.numberValue();
			}
			else
				interpreter.basis = 0;
			// The dates must run in order: issue, then settlement (not before issue), then the
			// first interest date, then maturity, each later than the one before except that issue
			// may equal settlement.
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || !interpreter.issueDate.setSerial(issue,0) || !interpreter.firstCouponDate.setSerial(firstInterest, 0) || rate < 0.0 || yield < 0.0 || redemption <= 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4
				|| issue > i || i >= firstInterest || firstInterest >= j)
			{
				r1.setError((short)6);
				return;
			}
			// strategy: calculate the interest payment.
			// then: discount the payments + redemption.
			if(!initCoupon(interpreter, ODD_FIRST))
			{
				r1.setError((short)6);
				return;
			}
			// initCoupon with ODD_FIRST has already set couponCount, periodOffset and
			// fractionToNext, and bondPrice reads them back.
			double dPrice = bondPrice(interpreter, rate, yield, redemption, ODD_FIRST);
			r1.setValue(dPrice);
			return;
 		}

		case 19: //"Oddfyield", 1073742139, 8, 9);
		{
			if(!interpreter.checkArgs(argCount)) return;

			// first parameter is the settlement date.
			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			int issue = (int)r2.numberValue();
			r2 = r2.next();
			int firstInterest = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double price = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			r2 = r2.next();
			interpreter.frequency = (int)r2.numberValue();
			if(argCount == 9)
			{
				r2 = r2.next();
				interpreter.basis = (int)r2.numberValue();
			}
			else
				interpreter.basis = 0;
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || !interpreter.issueDate.setSerial(issue,0) || !interpreter.firstCouponDate.setSerial(firstInterest, 0) || rate < 0.0 || price <= 0.0 || redemption <= 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4
				|| issue > i || i >= firstInterest || firstInterest >= j)
			{
				r1.setError((short)6);
				return;
			}
			// The set-up is the same as Oddfprice, but the yield is solved so that bondPrice
			// matches the given price.
			if(!initCoupon(interpreter, ODD_FIRST))
			{
				r1.setError((short)6);
				return;
			}
			r1.setValue(solveYield(interpreter, rate, price, redemption, ODD_FIRST));
			return;
		}

		case 20: //"Oddlprice", 1073742140, 7, 8);
		{
			if(!interpreter.checkArgs(argCount)) return;

			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			int lastInterest = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double yield = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			r2 = r2.next();
			interpreter.frequency = (int)r2.numberValue();
			if(argCount == 8)
			{
				r2 = r2.next();
				interpreter.basis = (int)r2.numberValue();
			}
			else
				interpreter.basis = 0;
			// The last interest date is stored in firstCouponDate because oddPrice starts its walk
			// from that field. It must not fall after settlement.
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || !interpreter.firstCouponDate.setSerial(lastInterest, 0) || rate < 0.0 || yield < 0.0 || redemption <= 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4
				|| lastInterest > i || i >= j)
			{
				r1.setError((short)6);
				return;
			}

			// Mode 0 of oddPrice treats its last argument as the yield and returns a price.
			double dPrice = oddPrice(interpreter, 0, redemption, rate, yield);
			r1.setValue(dPrice);
			return;
		}

		case 21: //"Oddlyield", 1073742141, 7, 8);
		{
			if(!interpreter.checkArgs(argCount)) return;

			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			int lastInterest = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double price = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			r2 = r2.next();
			interpreter.frequency = (int)r2.numberValue();
			if(argCount == 8)
			{
				r2 = r2.next();
				interpreter.basis = (int)r2.numberValue();
			}
			else
				interpreter.basis = 0;
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || !interpreter.firstCouponDate.setSerial(lastInterest, 0) || rate < 0.0 || price <= 0.0 || redemption <= 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4
				|| lastInterest > i || i >= j)
			{
				r1.setError((short)6);
				return;
			}
			// Mode 1 treats the last argument as the price and returns the yield.
			double dYield = oddPrice(interpreter, 1, redemption, rate, price);
			r1.setValue(dYield);
			return;
		}

		case 22: //"Price", 1073742142, 6, 7);
		{
			if(!interpreter.checkArgs(argCount)) return;

			// first parameter is the settlement date.
			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double yield = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			r2 = r2.next();
			interpreter.frequency = (int)r2.numberValue();
			if(argCount == 7)
			{
				r2 = r2.next();
				interpreter.basis = (int)r2.numberValue();
			}
			else
				interpreter.basis = 0;
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || rate < 0.0 || yield < 0.0 || redemption <= 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4 || i >= j)
			{
				r1.setError((short)6);
				return;
			}
			// For regular bonds, initCoupon overwrites the evaluator's issueDate with the coupon
			// date on or before settlement.
			if(!initCoupon(interpreter, ODD_NONE))
			{
				r1.setError((short)6);
				return;
			}
			// For example, with one coupon left, rate 0.06, frequency 2, yield 0.08 and half a
			// period on each side of settlement, the price is 2.942 + 98.058 − 1.5 = 99.5.
			r1.setValue(bondPrice(interpreter, rate, yield, redemption, ODD_NONE));
			return;
		}

		case 23: //"Pricedisc", 1073742143, 4, 5);
		{
			if(!interpreter.checkArgs(argCount)) return;

			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			double discount = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			int basis;
			if(argCount == 5)
			{
				r2 = r2.next();
				basis = (int)r2.numberValue();
			}
			else
				basis = 0;

			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || discount <= 0.0 || redemption <= 0.0 || basis < 0 || basis > 4 || i >= j)
			{
				r1.setError((short)6);
				return;
			}
			// For example, discount 0.05, redemption 100 and a year fraction of 0.5 give 100 − 2.5
			// = 97.5.
			r1.setValue(redemption - (discount * redemption * yearFraction(basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate)));
			return;
		}

		case 24: //"Pricemat", 1073742144, 5, 6);
		{
			if(!interpreter.checkArgs(argCount)) return;

			// we're given settle, maturity, issue, rate, and yield.
			// return price per 100 face value.
			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			int issue = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double yield = r2.numberValue();
			int basis;
			if(argCount == 6)
			{
				r2 = r2.next();
				basis = (int)r2.numberValue();
			}
			else
				basis = 0;
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || !interpreter.issueDate.setSerial(issue,0) || rate < 0.0 || yield < 0.0 || basis < 0 || basis > 4 || i >= j)
			{
				r1.setError((short)6);
				return;
			}
			// a is the settlement-to-maturity fraction. The other two fractions are measured from
			// issue, one to maturity and one to settlement.
			double a = yearFraction(basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate);
			// Redemption plus interest over the whole life is discounted by simple yield over the
			// remaining time, and the interest already accrued at settlement is subtracted.
			double d = (100.0 + (yearFraction(basis, interpreter.issueDate, interpreter.maturityDate, interpreter.workDate) * rate * 100.0)) / (1.0 + (a * yield)) - (yearFraction(basis, interpreter.issueDate, interpreter.settlementDate, interpreter.workDate) * rate * 100.0);
			r1.setValue(d);
			return;
		}

		case 25: //"Received", 1073742145, 4, 5);
			{
				if(!interpreter.checkArgs(argCount)) return;

				r1 = interpreter.firstArg();
				i = (int)r1.numberValue();
				r2 = r1.next();
				j = (int)r2.numberValue();
				r2 = r2.next();
				double investment = r2.numberValue();
				r2 = r2.next();
				double discount = r2.numberValue();

				int basis;
				if(argCount == 5)
				{
					r2 = r2.next();
					basis = (int)r2.numberValue();
				}
				else
					basis = 0;

				if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || investment <= 0.0 || discount <= 0.0 || basis < 0 || basis > 4 || i >= j)
				{
					r1.setError((short)6);
					return;
				}
				// This grosses the investment up by the discount: for example, 1000 at 0.05 over
				// half a year gives 1000/0.975 ≈ 1025.64.
				discount = investment / (1.0 - (discount * yearFraction(basis, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate)));
				r1.setValue(discount);
				return;
			}
		case 26: //"Tbilleq", 1073742146, 3, 3);
			// tbillPrecheck has filled both dates and discountRate. For example, 0.05 over 180
			// days gives 18.25/(360 − 9) ≈ 0.0520.
			if(tbillPrecheck(interpreter, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate))
				interpreter.firstArg().setValue(365.0 * interpreter.discountRate / (360.0 - (interpreter.discountRate * (interpreter.maturityDate.serial - interpreter.settlementDate.serial))));
			return;
		case 27: //"Tbillprice", 1073742147, 3, 3);
			// For example, 0.05 over 180 days gives 100 × (1 − 0.025) = 97.5.
			if(tbillPrecheck(interpreter, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate))
				interpreter.firstArg().setValue(100.0 * (1.0 - (interpreter.discountRate * (interpreter.maturityDate.serial - interpreter.settlementDate.serial)) / 360.0));
			return;
		case 28: //"Tbillyield", 1073742148, 3, 3);
			if(tbillPrecheck(interpreter, interpreter.settlementDate, interpreter.maturityDate, interpreter.workDate))
			{
				// Here the third argument, held in discountRate, enters the formula as a price per
				// 100. Equal dates are rejected because the day span divides 360. For example,
				// 97.5 over 180 days gives (2.5/97.5) × 2 ≈ 0.0513.
				if(interpreter.maturityDate.serial == interpreter.settlementDate.serial)
					interpreter.firstArg().setError((short)6);
				else
					interpreter.firstArg().setValue(((100.0 - interpreter.discountRate) / interpreter.discountRate) * (360.0 / (interpreter.maturityDate.serial - interpreter.settlementDate.serial)));
			}
			return;
		case 29: //"Yield", 1073742151, 6, 7);
		{
			if(!interpreter.checkArgs(argCount)) return;
			// first parameter is the settlement date.
			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double price = r2.numberValue();
			r2 = r2.next();
			double redemption = r2.numberValue();
			r2 = r2.next();
			interpreter.frequency = (int)r2.numberValue();
			if(argCount == 7)
			{
				r2 = r2.next();
				interpreter.basis = (int)r2.numberValue();
			}
			else
				interpreter.basis = 0;
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || rate < 0.0 || price <= 0.0 || redemption <= 0.0 || (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4 || i >= j)
			{
				r1.setError((short)6);
				return;
			}
			if(!initCoupon(interpreter, ODD_NONE))
			{
				r1.setError((short)6);
				return;
			}
			// solveYield reuses the coupon fields initCoupon just set, for every trial yield.
			r1.setValue(solveYield(interpreter, rate, price, redemption, ODD_NONE));
			return;
		}

		case 31: //"Yieldmat", 1073742153, 5, 6);
		{
			if(!interpreter.checkArgs(argCount)) return;

			// we're given settle, maturity, issue, rate, and price.
			// rate is annual issue rate
			// price is price per 100 face value
			// returns annual yield on maturation.

			r1 = interpreter.firstArg();
			i = (int)r1.numberValue();
			r2 = r1.next();
			j = (int)r2.numberValue();
			r2 = r2.next();
			int issue = (int)r2.numberValue();
			r2 = r2.next();
			double rate = r2.numberValue();
			r2 = r2.next();
			double price = r2.numberValue();
			int basis;
			if(argCount == 6)
			{
				r2 = r2.next();
				basis = (int)r2.numberValue();
			}
			else
				basis = 0;
			if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) || !interpreter.issueDate.setSerial(issue,0) ||  rate < 0.0 || price <= 0.0 || basis < 0 || basis > 4 || issue >= i || i >= j)
			{
				r1.setError((short)6);
				return;
			}
			// now we've got to adjust for the interest.
			double dSimpleYield, du, dm;
			// Both fractions are measured from issue, so du − dm below is used as the
			// settlement-to-maturity span. Issue must come strictly before settlement.
			du = yearFraction(basis, interpreter.issueDate, interpreter.maturityDate, interpreter.workDate);
			dm = yearFraction(basis, interpreter.issueDate, interpreter.settlementDate, interpreter.workDate);
			// This is the simple return of holding to maturity: redemption plus total interest
			// over price plus accrued interest, minus 1. The next line divides it by the remaining
			// years.
			dSimpleYield = ((100.0 + (du * rate * 100.0)) / (price + (dm * rate * 100.0))) - 1.0;
			dSimpleYield *= (1.0 / (du - dm));
			r1.setValue(dSimpleYield);
			return;
		}

		case 32: //"Edate", 1073742072, 2, 2);
			{
				// addMonths reads both arguments, and on failure it has already written the error
				// or returned because of checkArgs.
				if(!addMonths(interpreter, interpreter.workDate))
					return;
				interpreter.firstArg().setValue(interpreter.workDate.serial);
				return;
 			}
		case 33: //"Eomonth", 1073742073, 2, 2);
			{
				if(!addMonths(interpreter, interpreter.workDate))
					return;
				// The shifted date is moved to the last day of its month, so a shift of 0 from the
				// 10th of a month lands on that month's last day.
				interpreter.workDate.day = CalendarDate.daysInMonth(interpreter.workDate.month, interpreter.workDate.year);
				interpreter.workDate.update();
				interpreter.firstArg().setValue(interpreter.workDate.serial);
				return;
			}
		}
	}

	/**
	 * Shared argument reading for the coupon functions. It sets settlement and maturity, puts the
	 * frequency and the basis in the evaluator, and returns false after writing error 6.
	 */
	private boolean validateArgs(FormulaEvaluator interpreter, int argCount)
	{
		if(!interpreter.checkArgs(argCount)) return false;

		CellRange r1 = interpreter.firstArg();
		int i = (int)r1.numberValue();
		CellRange r2 = r1.next();
		int j = (int)r2.numberValue();
		CellRange r3 = r2.next();
		interpreter.frequency = (int)r3.numberValue();
		interpreter.basis = 0;

		CellRange r4;

		if(argCount == 4)
		{
			r4 = r3.next();
			interpreter.basis = (int)r4.numberValue();
		}

		// Settlement must come strictly before maturity. Only frequencies 1, 2 and 4 are accepted.
		if(!interpreter.settlementDate.setSerial(i,0) || !interpreter.maturityDate.setSerial(j,0) ||  (interpreter.frequency != 1 && interpreter.frequency != 2 && interpreter.frequency != 4) || interpreter.basis < 0 || interpreter.basis > 4 || i >= j)
		{
			r1.setError((short)6);
			return false;
		}
		// Serials below 1 are rejected even when setSerial accepted them.
		if(i < 1)
		{
			r1.setError((short)6);
			return false;
		}
		return true;
	}

	/**
	 * returns the number of days from the first of the period to the settle.
	 */
	private static double couponDaysBefore(CalendarDate settlement, CalendarDate maturity, int frequency, int basis, CalendarDate temp1)
	{
		double dBetween;
		
		// The coupon on or before settlement goes into temp1. The boolean result is not checked
		// here.
		prevCouponDate(settlement, maturity, frequency, basis, temp1);
		if((basis == 0) || (basis == 4))
		{
			short day = (short) settlement.day;
			// For the 30/360 bases the days are counted by DayCount.dayDiff360, with true
			// selecting the European rule for basis 4. Other bases use actual days.
			dBetween = DayCount.dayDiff360(temp1, settlement, basis == 4);
			// annual coupons maturing at the end of February count one more day when settling on a 31st.
			if(((basis == 0) && (frequency == 1)) && ((maturity.month == 2) && (maturity.day >= 28)) && (day == 31))
				++dBetween;
			// A negative 30/360 count is clamped to zero.
			if(dBetween < 0.0)
				dBetween = 0;
		}
		else
			dBetween = settlement.serial - temp1.serial;
		return dBetween;
	}

	private static double couponPeriodDays(CalendarDate settlement, CalendarDate maturity, int frequency, int basis, CalendarDate temp1)
	{
		// Period length is 360/frequency for bases 0, 2 and 4 and 365/frequency for basis 3. For
		// example, semiannual gives 180 and 182.5.
		double daysPerPeriod = 360.0 / frequency;
		if(basis == 1)
		{
			// For actual/actual, the period is the real day span between the coupons around
			// settlement. temp1 is left holding the earlier coupon.
			nextCouponDate(settlement, maturity, frequency, basis, temp1);
			double p0 = temp1.serial;
			short day = (short) temp1.day;
			prevCouponDate(settlement, maturity, frequency, basis, temp1);
			daysPerPeriod = p0 - temp1.serial;
		}
		else
			if(basis == 3)
				daysPerPeriod = 365.0 / frequency;
		return daysPerPeriod;
	}

	private static double couponDaysToNext(CalendarDate settlement, CalendarDate maturity, int frequency, int basis, CalendarDate temp1)
	{
		double d;
		// For the 30/360 bases the value is period minus days before, so the two parts always add
		// up to the period. For example, 180 − 40 = 140.
		if((basis == 0) || (basis == 4))
		{
			double dDaysBefore = couponDaysBefore(settlement, maturity, frequency, basis, temp1);
			double dDaysPerPeriod = couponPeriodDays(settlement, maturity, frequency, basis, temp1);
			d = dDaysPerPeriod - dDaysBefore;
		}
		else
		{
			// Other bases count actual days up to the next coupon, so the two parts may not sum to
			// the period length.
			nextCouponDate(settlement, maturity, frequency, basis, temp1);
			d = temp1.serial - settlement.serial;
		}
		return d;
	}

	private static boolean nextCouponDate(CalendarDate issue, CalendarDate maturity, int frequency, int basis, CalendarDate temp1)
	{
		// The next coupon is the previous one moved forward by 12/frequency months, with the year
		// wrapped.
		if(!prevCouponDate(issue, maturity, frequency, basis, temp1))
			return false;
		// temp1.month is advanced in place, so it may briefly exceed 12 until the wrap below.
		temp1.month += 12 / frequency;
		if(temp1.month > 12)
		{
			temp1.year++;
			temp1.month -= 12;
		}
		if(!temp1.update())
			return false;
		CalendarDate.daysInMonth(temp1.month, temp1.year);
		// The day returns to maturity's day. A maturity on its month's last day pins coupons to
		// month ends, and any day too large for the target month is clamped. For example, a
		// maturity on the last day of February gives August coupons on the 31st.
		temp1.day = maturity.day;
		short c = CalendarDate.daysInMonth(maturity.month, maturity.year);
		short d = CalendarDate.daysInMonth(temp1.month, temp1.year);
		// a maturity at the end of its month keeps coupons at month ends
		if(maturity.day == c || temp1.day > d)
			temp1.day = d;
		if(temp1.day > d)
			temp1.day = d;
		return temp1.update();
	}

	static double monthsBetween(CalendarDate settlement, CalendarDate maturity, int frequency, int basis, CalendarDate temp1)
	{
		prevCouponDate(settlement, maturity, frequency, basis, temp1);
		// This gives the whole periods from the coupon on or before settlement to maturity: months
		// × frequency / 12 in integer arithmetic. For example, 30 months at frequency 2 gives 5.
		return ((maturity.year - temp1.year) * 12 + (maturity.month - temp1.month)) * frequency / 12;
	}

	private static boolean prevCouponDate(CalendarDate settlement, CalendarDate maturity, int frequency, int basis, CalendarDate temp1)
	{
		// The search starts from maturity's month and day in the settlement year, stepping back a
		// year if that lies after settlement.
		temp1.year = settlement.year;
		temp1.month = maturity.month;
		temp1.day = maturity.day;
		if(!temp1.update())
			return false;
		if(temp1.serial > settlement.serial)
			temp1.year--;
		// The search then jumps forward by the whole periods that fit between that anniversary and
		// settlement's month. For example, a 15 November maturity, quarterly, with settlement on
		// 20 March starts at 15 November of the year before, 4 months → 1 period → 15 February.
		int months = (settlement.month - temp1.month + 12 * (settlement.year - temp1.year));
		int periods = months * frequency / 12;
		int months2 = periods * 12 / frequency;
		temp1.month += months2;
		if(temp1.month > 12)
		{
			temp1.year++;
			temp1.month -= 12;
		}
		if(!temp1.update())
			return false;

		short d, c;
		// d is the length of maturity's month. A maturity on that last day makes each candidate
		// coupon fall on its own month's last day.
		d = CalendarDate.daysInMonth(maturity.month, maturity.year);

		// The loop steps back one period at a time until the candidate is on or before settlement.
		// continue re-enters it because the condition is always true.
		do
		{
			c = CalendarDate.daysInMonth(temp1.month, temp1.year);
			if(maturity.day == d || temp1.day > c)
				temp1.day = c;
			// A candidate in settlement's own month but on a later day is stepped back before
			// update is called.
			if(settlement.month == temp1.month && settlement.year == temp1.year && settlement.day < temp1.day)
			{
				temp1.month -= 12 / frequency;
				if(temp1.month < 1)
				{
					temp1.year--;
					temp1.month += 12;
				}
				temp1.day = maturity.day;
				continue;
			}
			if(temp1.day > c)
				temp1.day = c;
			if(!temp1.update())
				return false;
			// The loop ends here with the first candidate not after settlement. Coupons on the
			// settlement day itself count as previous.
			if(!(temp1.serial > settlement.serial))
				return temp1.update();
			temp1.month -= 12 / frequency;
			if(temp1.month <= 0)
			{
				temp1.year--;
				temp1.month += 12;
			}
			temp1.day = maturity.day;
			if(!temp1.update())
				return false;
		}
		while(true);
	}

	/**
	 * Uses the evaluator's frequency (of coupons) and basis. The caller must have set the
	 * settlement and maturity dates first.
	 */
	private double duration(FormulaEvaluator interpreter, double dCoupon, double yield)
	{
		// Macaulay duration: the present values of the remaining coupons and the redemption,
		// weighted by the number of periods until each payment, divided by the price,
		// expressed in years.
		double dPrice = 0.0;
		double duration = 0.0;
		// npayments is the count of whole periods left, and dDaysRemaining is the fraction of the
		// current period up to the next coupon.
		int npayments = (int) monthsBetween(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
		double dDaysRemaining = couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate) / couponPeriodDays(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
		// Redemption of 100 is discounted over the full remaining time, and its present value is
		// weighted by that time as the first term.
		double dFutureValue = 100.0 / Math.pow(1.0 + (yield /  (double)interpreter.frequency), npayments-1 + dDaysRemaining);
		dPrice = dFutureValue;
		duration = dFutureValue * (npayments-1 + dDaysRemaining);
		// Each coupon of 100 × coupon / frequency falls k periods after the next coupon date, and
		// its present value is weighted by its time in periods.
		for(int k = 0; k < npayments; ++k)
		{
			double dPeriod = k + dDaysRemaining;
			dFutureValue = (100.0 * dCoupon) / ((double)interpreter.frequency * Math.pow(1.0 + (yield /  (double)interpreter.frequency), dPeriod));
			dPrice += dFutureValue;
			dPeriod *= dFutureValue;
			duration += dPeriod;
		}
		// The weighted sum is divided by the price and then by the frequency, turning periods into
		// years.
		return duration / dPrice / interpreter.frequency;
	}

	// nPeriod 0 returns the price for the given yield in the last argument,
	// any other value returns the yield for the given price in the last argument.
	private double oddPrice(FormulaEvaluator interpreter, int nPeriod, double redemption, double issueRate, double rate)
	{
		// The three sums are in periods: dSumYF covers last interest to maturity, dSumSettleToNext
		// covers last interest to settlement (the accrued part), and dSumIssueToNext covers
		// settlement to maturity.
		double dSumYF = 0.0;
		double dSumSettleToNext = 0.0;
		double dSumIssueToNext = 0.0;
		// The walk starts from the coupon on or before the last interest date stored in
		// firstCouponDate, using the evaluator's couponDate and nextDate as scratch.
		prevCouponDate(interpreter.firstCouponDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.couponDate);
		int i = 0;
		// The walk goes one regular coupon period at a time until it reaches maturity.
		while(interpreter.couponDate.serial < interpreter.maturityDate.serial)
		{

			nextCouponDate(interpreter.couponDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.nextDate);
			double dPeriod = couponPeriodDays(interpreter.couponDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
			// The first slice is measured from the last interest date itself, not from the period
			// start, and is split at settlement when settlement falls inside it.
			if(i == 0)
			{
				double dDaysToNext = couponDaysToNext(interpreter.firstCouponDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
				dSumYF += dDaysToNext / dPeriod;
				if(interpreter.settlementDate.serial > interpreter.nextDate.serial)
					dSumSettleToNext +=  dDaysToNext / dPeriod;
				else
				{
					double dSettleDaysToNext = couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
					dSumSettleToNext += (dDaysToNext - dSettleDaysToNext) / dPeriod;
					dSumIssueToNext += dSettleDaysToNext / dPeriod;
				}
			}
			else
			{
				double dDaysToNext = couponDaysToNext(interpreter.couponDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
				dSumYF += dDaysToNext / dPeriod;
				if(interpreter.settlementDate.serial > interpreter.nextDate.serial)
					dSumSettleToNext += dDaysToNext / dPeriod;
				else
					if(interpreter.settlementDate.serial <= interpreter.couponDate.serial)
						dSumIssueToNext += dDaysToNext / dPeriod;
					else
					{
						// the settlement falls inside this period: split it.
						double dSettleDaysToNext = couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
						dSumSettleToNext += (dDaysToNext - dSettleDaysToNext) / dPeriod;
						dSumIssueToNext += dSettleDaysToNext / dPeriod;
					}
			}
			// The two date objects are exchanged so the next coupon becomes the current one
			// without allocating.
			CalendarDate tempCal = interpreter.couponDate;
			interpreter.couponDate = interpreter.nextDate;
			interpreter.nextDate  = tempCal;
			i++;
		}
		if(nPeriod == 0)
		{
			// Redemption plus all coupons over the odd period is discounted by simple yield over
			// the time after settlement, and the accrued interest is subtracted.
			double dDiscountedPar = (redemption + (dSumYF * 100.0 * issueRate / ((double)interpreter.frequency))) / (1.0 + (dSumIssueToNext * rate) / ((double)interpreter.frequency));
			return dDiscountedPar - ((dSumSettleToNext * 100.0 * issueRate ) /((double)interpreter.frequency));
		}
		// In yield mode the rate argument holds the price. The result is (total received − price −
		// accrued) / (price + accrued) × frequency / dSumIssueToNext. For example, 102 received,
		// price 99 plus 0.5 accrued, and half a period to go at frequency 2 give 2.5/99.5 × 4 ≈
		// 0.1005.
		double dFactor = (redemption + (dSumYF * 100.0 * issueRate / ((double)interpreter.frequency)) - (rate + dSumSettleToNext * 100.0 * issueRate / ((double)interpreter.frequency)));
		dFactor = dFactor / (rate + dSumSettleToNext * 100.0 * issueRate / ((double)interpreter.frequency));
		dFactor *= ((double)interpreter.frequency / dSumIssueToNext);
		return dFactor;
	}

	private boolean initCoupon(FormulaEvaluator interpreter, int nOdd)
	{
		// Sets up the evaluator fields that bondPrice reads. It must run after settlement,
		// maturity, frequency and basis are set.
		if(nOdd == ODD_NONE)
		{
			// get date of last interest payment, the number of remaining coupons
			// and the fractions of the current period before and after the settlement.
			if(!prevCouponDate(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.issueDate))
				return false;
			// couponCount is the number of periods from the previous coupon to maturity, which is
			// also the number of coupons still to be paid.
			interpreter.couponCount = ((interpreter.maturityDate.year - interpreter.issueDate.year) * 12 + (interpreter.maturityDate.month - interpreter.issueDate.month)) * interpreter.frequency / 12;
			double dDaysBetween = couponPeriodDays(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
			interpreter.fractionToNext = couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate) / dDaysBetween;
			// fractionBefore is used by bondPrice to subtract the accrued interest. For the 30/360
			// bases it adds up to 1 with fractionToNext.
			interpreter.fractionBefore = couponDaysBefore(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate) / dDaysBetween;
			return true;
		}
		// For an odd first period, the count runs from the coupon on or before the first interest
		// date to maturity, plus one.
		interpreter.couponCount = (int)monthsBetween(interpreter.firstCouponDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.couponDate) + 1;
		if(!nextCouponDate(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.nextDate))
			return false;
		// periodOffset is 0 when the next coupon after settlement is the first interest date. Each
		// extra regular period between them adds 1, so every payment is discounted that much
		// longer.
		interpreter.periodOffset = (int)monthsBetween(interpreter.nextDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.couponDate);
		interpreter.periodOffset += 1 - interpreter.couponCount;
		interpreter.fractionToNext = couponDaysToNext(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate) / couponPeriodDays(interpreter.settlementDate, interpreter.maturityDate, interpreter.frequency, interpreter.basis, interpreter.workDate);
		return true;
	}

	// finds the yield at which bondPrice matches the given price, by secant steps between two bracketing yields.
	private double solveYield(FormulaEvaluator interpreter, double rate, double price, double redemption, int nOdd)
	{
		// The search starts with yields 0 and 0.1 as the two ends, and their prices are computed
		// first.
		double dPriceAtZero = bondPrice(interpreter, rate, 0.0, redemption, nOdd);
		double dFactor1 = 0.0;
		double dPrice1 = dPriceAtZero;
		double dFactor2 = 0.1;
		double dPrice2 = bondPrice(interpreter, rate, dFactor2, redemption, nOdd);
		int k = 100;
		double dResult = 0.0;
		do
		{
			// The search stops after 100 steps even if it has not converged, and returns the last
			// estimate.
			if(k-- <= 0)
				break;
			// Secant step between the two ends: for example, prices 110 at 0 and 95 at 0.1 with a
			// target of 100 give 0.0667.
			dResult = dFactor1 + (price - dPrice1) / (dPrice2 - dPrice1) * (dFactor2 - dFactor1);
			// An estimate beyond the upper end extends the bracket upward, and the old upper end
			// becomes the lower one.
			if(dResult > dFactor2)
			{
				dPrice1 = dPrice2;
				dFactor1 = dFactor2;
				dFactor2 = dResult;
				dPrice2 = bondPrice(interpreter, rate, dFactor2, redemption, nOdd);
			}
			else
			if(dResult > dFactor1 + 0.8 * (dFactor2 - dFactor1))
			{
				// An estimate in the top fifth of the bracket raises the lower end, so the bracket
				// keeps shrinking from below.
				dFactor1 = dResult;
				dPrice1 = bondPrice(interpreter, rate, dFactor1, redemption, nOdd);
			}
			else
			if(dResult > dFactor1)
			{
				// Otherwise an estimate above the lower end becomes the new upper end. 0.0667 in
				// the example lands here.
				dFactor2 = dResult;
				dPrice2 = bondPrice(interpreter, rate, dFactor2, redemption, nOdd);
			}
			else
			{
				// An estimate at or below the lower end collapses the upper end onto the lower
				// one. Negative estimates are clamped to a yield of 0.
				dPrice2 = dPrice1;
				dFactor2 = dFactor1;
				if(dResult <= 0.0)
				{
					dResult = 0;
					dFactor1 = 0;
					dPrice1 = dPriceAtZero;
				}
				else
				{
					dFactor1 = dResult;
					dPrice1 = bondPrice(interpreter, rate, dFactor1, redemption, nOdd);
				}
			}
		}
		while (Math.abs(dPrice1 - dPrice2) >= 1e-14 * dPrice1);
		return dResult;
	}

	/**
	 * Price per 100 of face value. rate and yield are yearly and are split by the frequency held
	 * in the evaluator. initCoupon must run before this.
	 */
	private double bondPrice(FormulaEvaluator interpreter, double rate, double yield, double redemption, int nOdd)
	{
		double dPrice = 0.0;
		// The yearly rate and yield are turned into per-period values, for example 0.06 semiannual
		// gives 0.03.
		double _pmt = rate / (double)interpreter.frequency;
		double _yield = yield / (double)interpreter.frequency;
		if(nOdd == ODD_NONE)
		{
			// Regular bond: coupon k is discounted k periods beyond the fraction left to the next
			// coupon.
			for(int k = 0; k < interpreter.couponCount; k++)
			{
				dPrice += ( (100.0 * _pmt) / Math.pow(1.0 + _yield, (double)k + interpreter.fractionToNext));
			}
			double dLastPrice =  _pmt * 100.0;
			// Redemption is discounted to the last coupon's date, and one coupon times
			// fractionBefore is subtracted as accrued interest.
			dPrice += (redemption / Math.pow(1.0 + _yield, interpreter.couponCount - 1 + interpreter.fractionToNext)) - (dLastPrice * interpreter.fractionBefore);
			return dPrice;
		}

		// Odd first period: each exponent is shifted by periodOffset, and no accrued interest is
		// subtracted.
		for(int k = 1; k <= interpreter.couponCount; k++)
		{
			dPrice += (100.0 * _pmt) / Math.pow(1.0 + _yield, k - 1 + interpreter.periodOffset + interpreter.fractionToNext);
		}
		dPrice += redemption / Math.pow(1.0 + _yield, interpreter.couponCount - 1 + interpreter.periodOffset + interpreter.fractionToNext);
		return dPrice;
	}

	private boolean tbillPrecheck(FormulaEvaluator interpreter, CalendarDate settlement, CalendarDate maturity, CalendarDate temp1)
	{
		// Reads settlement, maturity and the third argument into the given dates and into
		// discountRate, so the T-bill cases can use them.
		if(!interpreter.checkArgs(3))
			return false;
		// get settle, maturity and discount rate.
		// we must be within a year.

		CellRange r1;
		CellRange r2;
		CellRange r3;

		r1 = interpreter.firstArg();
		int i = (int)r1.numberValue();
		r2 = r1.next();
		int j = (int)r2.numberValue();
		r3 = r2.next();
		interpreter.discountRate = r3.numberValue();
		// The rate must be positive. Maturity may equal settlement but not precede it, and the
		// span may not exceed one year on actual/actual.
		if(!settlement.setSerial(i,0) || !maturity.setSerial(j,0) || !(interpreter.discountRate > 0.0) || i > j || !(yearFraction(1, settlement, maturity, temp1) <= 1.0))
		{
			r1.setError((short)6);
			return false;
		}
		return true;
	}

	private static boolean addMonths(FormulaEvaluator interpreter, CalendarDate date)
	{
		// Fills the given date with the first argument shifted by a whole number of months, the
		// second argument truncated by the int cast.
		if(!interpreter.checkArgs(2))
			return false;
		CellRange r1 = interpreter.firstArg();
		int i = (int)r1.numberValue();
		int j = (int)r1.next().numberValue();
		if(!date.setSerial(i,0))
		{
			r1.setError((short)6);
			return false;
		}
		// A day of 0 coming out of setSerial is turned into the last day of the previous month.
		if(date.day == 0)
		{
			--date.month;
			if(date.month <= 0)
			{
				date.month += 12;
				--date.year;
			}
			date.day = CalendarDate.daysInMonth(date.month, date.year);
		}
		// k is the target month counted from January of the date's year, and it may be negative or
		// exceed 12.
		int k = ((date.month + j));
		if (k <= 0)
		{
			if (-k >= ((date.year - 1900) * 12 + date.month))
			{
				r1.setError((short)6);
				return false;
			}
			else
				date.month = (short) k;
		}
		if(k > 0)
		{
			// For example, month 11 plus 3 gives k = 14, which is February of the following year.
			// Years above 9999 are rejected.
			int year = date.year + ((k - 1) / 12);
			date.month = (short)(((k - 1) % 12) + 1);
			if(year > 9999)
			{
				r1.setError((short)6);
				return false;
			}
			date.year = (short)year;
		}
		// make sure we're within range.
		while(date.month < 1)
		{
			date.year--;
			date.month += 12;
		}
		// The day is clamped to the target month, so 31 January plus one month becomes 28 or 29
		// February.
		short c = CalendarDate.daysInMonth(date.month, date.year);
		if(date.day > c)
			date.day = c;
		if(!date.update())
		{
			r1.setError((short)6);
			return false;
		}
		return true;
	}

	static double yearFraction(int nFormula, CalendarDate today, CalendarDate maturity, CalendarDate temp1)
	{
		double ms = 0.0;
		// Reversed dates are reordered in place with setSerial. The caller's objects keep the
		// swap, so today holds the earlier date afterwards.
		if(today.serial > maturity.serial)
		{
			ms = today.serial;
			today.setSerial(maturity.serial,0);
			maturity.setSerial(ms,0);
		}
		double dValue;
		switch (nFormula)
		{
			// For actual/actual, the day span is divided by a year length chosen from the years
			// the span touches.
			case 1: //
				// actual/actual.
				dValue = 365.0;
				ms = maturity.serial - today.serial;
				if(today.year == maturity.year)
				{
					if(CalendarDate.isLeapYear(today.year))
						dValue = 366.0;
				}
				else
				if(today.year + 1 == maturity.year)
				{
					if(CalendarDate.isLeapYear(today.year))
					{
						// Within adjacent years where the first is leap, a span of at most a year
						// uses 366 if it starts before March and 365 otherwise. Longer spans use
						// 365.5.
						if((ms <= 365.0) || (ms == 366.0 && maturity.month <3))
                            dValue = (today.month < 3) ? 366.0 : 365.0;
                                    else
						dValue = 365.5;
					}
					else
					if(CalendarDate.isLeapYear(maturity.year))
					{
						// When only the later year is leap, 366 is used if the span reaches past
						// February or ends on the 29th.
						if((ms <= 365.0) || (ms == 366.0 && today.month < 3))
                            dValue = (maturity.month > 2 || maturity.month == 2 && maturity.day == 29) ? 366.0 : 365.0;
                                    else
						dValue = 365.5;
					}
				}
				else
				{
					// average year length over all years touched.
					double dYears = 0.0;
					double dLeap = 0.0;
					// For three or more calendar years, the year length is 365 plus the share of
					// leap years. For example, one leap year among three gives 365.333.
					for(int i = today.year; i <= maturity.year; i++)
					{
						dYears += 1.0;
						if(CalendarDate.isLeapYear(i))
						{
							dLeap += 1.0;
						}
					}
					dValue += dLeap / dYears;
				}
				dValue = ms / dValue;
				break;
			case 2: //
				// actual/360.
				dValue =((int)maturity.serial - (int)today.serial) / 360.0;
				break;
			case 3: //
				// actual/365.
				dValue = ((int)maturity.serial - (int)today.serial) / 365.0;
				break;
			case 4: //
				// European 30/360.
				dValue = DayCount.dayDiff360(today, maturity, true) /360.0;
				break;
			// Basis 0 and any unlisted value fall back to the US 30/360 count.
			default:
				// US (NASD) 30/360.
				dValue = DayCount.dayDiff360(today, maturity, false) /360.0;
				break;
		}
		return dValue;
	} // yearFraction.

	/**
	 * These values select the regular set-up or the odd-first-period set-up in initCoupon,
	 * bondPrice and solveYield.
	 */
	static final int ODD_NONE = 0;
	static final int ODD_FIRST = 1;

}
