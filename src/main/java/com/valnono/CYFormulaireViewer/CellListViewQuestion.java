/*
 * Custom View that draws one form node: its question text and then either a status icon or the
 * answer text or choice entries. setNoeud loads the node's text, background, icon, indentation and
 * colours, then calls requestLayout. onMeasure lays out word-wrapped Paragraphe blocks made of
 * _Line rows and works out the view's height, and onDraw paints what onMeasure built. For checkbox
 * and radio nodes, onTouchEvent changes the selection and notifies the delegate. The static
 * asCamera probe is shared by every instance.
 */
package com.valnono.CYFormulaireViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudChoix;
import com.valnono.cyformulaire.CYNoeudVisible;
import com.valnono.cyformulaire.CYQuestion;

import java.util.ArrayList;

public class CellListViewQuestion extends View  {
	
	/**
	 * Stays null until checkCamera runs, then records whether a camera could be opened; the photo
	 * case in setNoeud unboxes it.
	 */
	static Boolean asCamera;
	ArrayList<Paragraphe> answers;
	Paragraphe l_question;
	private Bitmap mImageAnswer;
	private Bitmap checkOn,checkOff;
	private Bitmap radioOn,radioOff;
	private CYNoeudVisible mNoeud;
	private Paint mPaintQuestion;
	private Paint mPaintAnswer;
	private String t_question;
	private String t_answer;
	private boolean showQuestion = true;
	private int indentation = 0;
	private boolean completed = false;

	
	/**
	 * These defaults are replaced in init by density-scaled values. At density 2 they become 40,
	 * 100 and 10.
	 */
	int t_heigth = 20;
	int	 list_min_heigth = 60;
	int  list_indent=5;
	
	 public interface CellListViewQuestionDelegate {
		 void didChangeValue();
	}
	
	private CellListViewQuestionDelegate delegate;
	
	public void setDelegate( CellListViewQuestionDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Sets indentation to a single list_indent, while setNoeud sets it from the node's level, so
	 * the call made last decides the value onMeasure uses.
	 */
	public void setShowQuestion(boolean _show) {
		 showQuestion = _show;
		 indentation = list_indent;
	}
 
	_Point p_answer = new _Point();

	public CellListViewQuestion(Context context) {
		super(context);
		init();
	}
	
	public CellListViewQuestion(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * The node can be replaced on the same view, so the old icon bitmap is recycled before a new
	 * one is chosen.
	 */
	public void setNoeud(CYNoeudVisible q) {
		
		this.mNoeud = q;
		t_question = q.questionForLangue(CYFormulaire.getLangue());
		t_answer = q.answerAsString(); 

		// Display type 4: title.
		if (q.typeDisplay() == CYNoeudVisible.CYDISPLAY_BLOCK) {
			setBackgroundResource(R.color.colorHeader);
		} else {
			setBackgroundColor(Color.WHITE);
		}
		
		if (mImageAnswer!=null)
			mImageAnswer.recycle();
		mImageAnswer = null;

		int resImage = 0 ;
		switch (mNoeud.typeQuestion()) {
			case CYQuestion.CYTypeDessin : // text
				if (mNoeud.isAnswered())
					resImage = R.drawable.write_ok;
				else
					resImage = R.drawable.write_idle;
				break;
			case CYQuestion.CYTypeGPS : // button
				if (mNoeud.isAnswered())
					resImage = R.drawable.gps_ok;
				else
					resImage = R.drawable.gps_idle;
				break;
			case CYQuestion.CYTypeChoix : // choice list
				// Display type 2: check box.
				if (mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_CHECKBOX && checkOn == null) {
					checkOn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_toggle_check_box);
					checkOff = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_toggle_check_box_outline_blank);
				}

				// Display type 3: radio buttons.
				if (mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_RADIO) {
					radioOn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_toggle_radio_button_on);
					radioOff = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_toggle_radio_button_off);
				}
				break;
			case CYQuestion.CYTypePhoto : // picture
				// Without a usable camera, the photo question shows a warning icon whatever its
				// answer.
				if (asCamera.booleanValue() == true) {
					if (mNoeud.isAnswered()) {
						resImage = R.drawable.camera_ok;
					}
					else {
						resImage = R.drawable.camera_idle;
					}
				} else
					resImage = R.drawable.camera_warn;
				break;
			case CYQuestion.CYTypeSignature : // signature
				if (mNoeud.isAnswered()) {
					resImage = R.drawable.sign_ok;
				}
				else {
					resImage = R.drawable.sign_idle;
				}
				break;
			case CYQuestion.CYTypeAudio : // chat
				if (mNoeud.isAnswered()) {
					resImage = R.drawable.chat_ok;
				}
				else {
					resImage = R.drawable.chat_idle;
				}
				break;
		}

		// A resImage of 0, as with choice nodes, leaves no icon, so onDraw falls back to the
		// answer paragraphs.
		if (resImage != 0)
			mImageAnswer = BitmapFactory.decodeResource(getContext().getResources(), resImage);

		answers = new ArrayList<Paragraphe>();
		
		// For example, at level 2 with list_indent 10, the text starts at x 30.
		indentation = list_indent * (q.getNiveauIndentation()+1);
		// A mandatory node with no answer switches both paints to red; onDraw also uses the red
		// question paint for the left-edge bar.
		completed = !mNoeud.isObligatoireNotAnswered();
		if (completed) {
			mPaintQuestion.setColor(Color.BLACK);
			mPaintAnswer.setColor(Color.BLACK);
		} else {
			mPaintQuestion.setColor(Color.RED);
			mPaintAnswer.setColor(Color.RED);
		}
		// The overridden requestLayout clears answers before the next onMeasure rebuilds them.
		this.requestLayout(); // Will call onMeasure
	}
	
	/**
	 * Probes the camera once per process by opening and releasing it. A RuntimeException marks it
	 * unavailable, and later calls skip the probe once asCamera is set.
	 */
	static void checkCamera() {
		if (CellListViewQuestion.asCamera == null ) {
					try { 
					    Camera.open().release();
					    CellListViewQuestion.asCamera = true;
					    
					    
					} catch (RuntimeException e) { 
					    System.out.println(e.toString());
					    CellListViewQuestion.asCamera = false;
					}
			}
	}
	
	private void init() {
		checkCamera();

		// Text size, minimum row height and indent are scaled from 20, 50 and 5
		// density-independent units to pixels.
		t_heigth = (int)(20.0 * getContext().getResources().getDisplayMetrics().density);
		list_min_heigth = (int)(50.0 * getContext().getResources().getDisplayMetrics().density);
		list_indent = (int)(5.0 * getContext().getResources().getDisplayMetrics().density);

		mPaintQuestion = new Paint();
		mPaintQuestion.setAntiAlias(true);
		mPaintQuestion.setTextSize(t_heigth);		
		mPaintQuestion.setFakeBoldText(true);	
		
		mPaintAnswer = new Paint();
		mPaintAnswer.setAntiAlias(true);
		mPaintAnswer.setTextSize(t_heigth);		
		
	
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int heigth = list_min_heigth;
		int width;
		
		width = View.MeasureSpec.getSize(widthMeasureSpec);

		// The text area loses list_indent on both sides, and an icon narrows it further and is
		// centred vertically in the minimum height. For example, with width 720, list_indent 10, a
		// 64 by 64 icon and a minimum height of 100, the icon goes at x 636 and y 18.
		int width_ttw = width - list_indent * 2;
		int rightWall = width_ttw;
		if (mImageAnswer!=null) {
			rightWall -= mImageAnswer.getWidth();
			p_answer.x = rightWall;
			p_answer.y = (list_min_heigth - mImageAnswer.getHeight())/2 ; 
		}
		

		// For a checkbox, the question paragraph carries the tick image itself, shown as checked
		// when the selected index is 0.
		if (mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_CHECKBOX)
			l_question = new Paragraphe(t_question, mPaintQuestion, indentation, list_indent, rightWall,t_heigth,((CYNoeudChoix)mNoeud).getSelectedIndex() == 0 ? checkOn : checkOff);
		else 
			l_question = new Paragraphe(t_question, mPaintQuestion, indentation, list_indent, rightWall,t_heigth,null);
		
		// An answer area is built for answer text shown without an icon, and always for radio and
		// checkbox nodes.
		if ( (t_answer.length() != 0 && mImageAnswer==null) || mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_RADIO || mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_CHECKBOX ) {
			if (mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_RADIO) {
				// Gestion des question radio.
				if (!showQuestion) 
					l_question = new Paragraphe("",mPaintQuestion, 0, list_indent, 0,0,null);

				CYNoeudChoix nc = (CYNoeudChoix)mNoeud;  

				// Each choice starts list_indent above the bottom of the block before it, and the
				// view height follows the lowest bottom. With the question hidden, the empty
				// placeholder ends at 3 times list_indent, so with list_indent 10 the first choice
				// starts at y 20.
				int lastheighbottom = (int)l_question.top();
				int halfIcon =  0;
				for (int idx=0;idx<nc.nbChoix();idx++) {
					String zn = nc.choixAtIndexAsString(idx);
					Paragraphe zl = new Paragraphe(zn, mPaintAnswer, indentation + halfIcon,lastheighbottom - list_indent, rightWall,t_heigth,nc.getSelectedIndex() == idx ? radioOn : radioOff);
					heigth =  Math.max((int)zl.top(),heigth);

					answers.add(zl);
					lastheighbottom = heigth;
				}
			}  else if (mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_CHECKBOX) {
				// The checkbox paragraph moves into answers so that onTouchEvent hit-tests it.
				// Setting l_question to null keeps it from being drawn twice.
				heigth =  Math.max((int)l_question.top(),heigth);
				l_question.centerToHeigth(heigth);
				answers.add(l_question);
				l_question = null;
			} else {
				// The answer text is placed list_indent above the bottom of the question
				// paragraph.
				Paragraphe zl = new Paragraphe(t_answer, mPaintAnswer, indentation,(int)l_question.top() - list_indent, rightWall,t_heigth,null);
				// Pour ajuster la taille du controle.
				heigth =  Math.max((int)zl.top(),heigth);
	
				answers.add(zl);
			}
		} else {
			// With no answer area, a one-line question is centred in the minimum height, and a
			// longer question sets the height to its own bottom.
			answers = null;
			// Center l_question
			if (l_question.lines.size() == 1)
				l_question.centerToHeigth(heigth);
			else
				heigth =  (int)l_question.top();

		}
		// The question is dropped only after the measuring, so its space still counts toward the
		// height.
		if (!showQuestion)
			l_question = null;

		setMeasuredDimension(measuredWidth, heigth);
	}

	@Override
	public void requestLayout() {
		// Resetting answers here makes the next onMeasure start from an empty list instead of
		// adding to the previous one.
		answers = new ArrayList<Paragraphe>();
		super.requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (l_question != null)
			l_question.draw(canvas);

		// When an icon exists it is drawn instead of any answer paragraphs.
		if (mImageAnswer != null) {
			p_answer.drawBitmap(canvas,mImageAnswer,mPaintAnswer);
		} else {
			if (answers != null) {
				for (Paragraphe zl : answers) {
					zl.draw(canvas);
				}
			}
		}
		// Paints a red bar as wide as the indentation down the left edge for a mandatory question
		// with no answer. It is skipped when the question is hidden.
		if (!completed && showQuestion) {
			mPaintQuestion.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, indentation, canvas.getHeight(), mPaintQuestion);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only checkbox and radio nodes consume touches; for other nodes false lets the event go
		// elsewhere.
		if (mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_CHECKBOX || mNoeud.typeDisplay() == CYNoeudVisible.CYDISPLAY_RADIO) {
			int eventaction = event.getAction();

			int X = (int) event.getX();
			int Y = (int) event.getY();

			switch (eventaction) {
				case MotionEvent.ACTION_DOWN:
					// finger touches the screen
					break;

				case MotionEvent.ACTION_MOVE:
					// finger moves on the screen
					break;

				// On release, the answer paragraph that holds the point is selected. Tapping the
				// entry that is already selected sets -1 and clears the selection, and the
				// delegate is then told.
				case MotionEvent.ACTION_UP:
					// finger leaves the screen

					CYNoeudChoix nc = (CYNoeudChoix) mNoeud;
					int oldindex = nc.getSelectedIndex();

					for (int idx = 0; idx < nc.nbChoix(); idx++) {
						Paragraphe p = answers.get(idx);
						if (p.contains(X, Y)) {
							if (idx == oldindex) {
								nc.setIntValue(-1);
							} else
								nc.setIntValue(idx);
							delegate.didChangeValue();
							break;
						}
					}
					break;
			}

			// true is returned, because we don't want to
			// stop processing after touched only ACTION_DOWN
			return true;
		}
		return false;
	}


	/**
	 * drawText adds the text size because Canvas draws text from its baseline, so y acts as the
	 * top of the text.
	 */
	private class _Point {
		float x ;
		float y ;
		void drawText(Canvas canvas, String text,Paint paint) {
			canvas.drawText(text, x, y + paint.getTextSize(), paint);
		}
		void drawBitmap(Canvas canvas, Bitmap image,Paint paint) {
			canvas.drawBitmap(image, x, y, paint);
		}
	}

	private class _Size {
		float width ;
		float height ;
	}

	/**
	 * One laid-out row of text; its top method returns the bottom edge, origin y plus height.
	 */
	private class _Line {
		_Point origine = new _Point();
		_Size size = new _Size();
		String text;
		Paint paint;

		_Line(String _text,Paint _paint,int _x, int _y, int _width,int _heigth) {
			text = _text;
			paint = _paint;
			origine.x = _x;
			origine.y = _y;
			size.width = _width;
			size.height = _heigth;
		}

		float top() {
			return origine.y + size.height;
		}

		void draw(Canvas canvas) {
			origine.drawText(canvas,text,paint);
		}
	}

	private class Paragraphe {

		Paint paint;

		_Point origine = new _Point();
		_Size size = new _Size();

		ArrayList<_Line> lines;
		Bitmap image ;

		/**
		 * Splits the text at line breaks and keeps each part that fits whole. Wider parts are
		 * wrapped word by word, and each row moves y down by _heigth. For example, if "aa bb" fits
		 * the width but "aa bb cc" does not, the result is the rows "aa bb" and "cc".
		 */
		ArrayList<_Line> parseWidth(String _text, Paint _paint ,int _x,int _y, int _width,int _heigth) {
			ArrayList<_Line> res = new ArrayList<_Line>();
			int l_x = _x;
			int l_width = _width;
			int l_y = _y;
			int l_heigth = _heigth;

			String[] paragraphs = _text.split("\\r?\\n");

			for (String paragraph : paragraphs ) {

				if (_paint.measureText(paragraph,0,paragraph.length()) <= _width) {
					_Line newline = new _Line(paragraph,_paint,l_x,l_y,l_width,l_heigth);
					res.add(newline);
					l_y += l_heigth;
					continue;
				}

				// Word wrap of a paragraph wider than the available width.
				String[] words = paragraph.split(" ");
				String mstr = "";
				for (String word : words) {
					String candidate = (mstr + " " + word).trim();
					// An empty buffer always takes the next word, so a word wider than the area
					// gets a row of its own.
					if (mstr.length() == 0 || _paint.measureText(candidate,0,candidate.length()) <= _width)
						mstr = candidate;
					else {
						_Line aline = new _Line(mstr,_paint,l_x,l_y,l_width,l_heigth);
						res.add(aline);
						l_y += l_heigth;
						mstr = word;
					}
				}
				if (mstr.length() > 0) {
					_Line aline = new _Line(mstr,_paint,l_x,l_y,l_width,l_heigth);
					res.add(aline);
					l_y += l_heigth;
				}
			}
			return res;
		}

		/**
		 * An image moves the text right and narrows it by the image width, and it sets a minimum
		 * height of image height plus list_indent. The final height is the larger of that and the
		 * text bottom plus twice list_indent. For example, with y 0, a row height of 40, two rows
		 * and list_indent 10, the height is 100.
		 */
		Paragraphe(String _text,Paint _paint, int _x,int _y, int _width,int _heigth,Bitmap _image) {
			paint = _paint;
			origine.x = _x;
			origine.y = _y;
			size.width = _width;
			image = _image;
			int m_pos_x = _x;
			int m_width = _width;
			if (_image != null && _image.getWidth() > 0) {
				m_width -= _image.getWidth();
				m_pos_x += _image.getWidth();
				size.height = _image.getHeight()+list_indent;
			}

			lines = parseWidth(_text, _paint, m_pos_x, _y,m_width, _heigth);

			if (lines.size() > 0 ) {
				_Line lastl = lines.get(lines.size()-1);
				size.height = Math.max((2*list_indent) + (int)lastl.top() - (int)origine.y,size.height);

				if (_image != null && lines.size() == 1) {
					_Line firstl = lines.get(0);
					firstl.origine.y = origine.y + (int)((size.height - firstl.size.height) / 2);
				}

			}
		}

		/**
		 * Returns the bottom edge, which callers use as the y where the next block starts.
		 */
		float top() {
			return origine.y + size.height;
		}

		float rigth() {
			return origine.x + size.width;
		}

		void draw(Canvas canvas){
			if (image!=null) {
				_Point p = new _Point();
				p.x = origine.x;
				// The image is centred vertically beside a single row and aligned to the top for
				// several rows.
				if (lines.size() == 1)
					p.y = origine.y + (int)((size.height - image.getHeight())/2);
				else
					p.y = origine.y ;

				p.drawBitmap(canvas,image,paint);
			}

			if (lines != null) {
				 for (_Line l : lines) {
					 l.draw(canvas);
				 }
			}
		}

		/**
		 * Sets the height and centres a single row from the view's top. For example, a height of
		 * 100 and a row of 40 put the row at y 30, and the origin then moves up by list_indent.
		 */
		void centerToHeigth(int max_heigth) {

			size.height = max_heigth;

			if (lines.size() == 1) {
				_Line firstLine = lines.get(0);
				firstLine.origine.y = (int) ((size.height - firstLine.size.height) / 2);
				origine.y-=list_indent;
			}
		}

		/**
		 * Hit test over a half-open rectangle that runs from the origin to the origin plus the
		 * width, and from origin y down to top().
		 */
		boolean contains(int X,int Y) {
			if ( X >= origine.x &&  X < origine.x + size.width)
				if (Y >= origine.y && Y < top())
					return true;
			return false;
		}


	}
}
