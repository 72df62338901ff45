/*
 * Static checks for form fields held in EditText widgets. Each check reads the field's current
 * text and decides pass or fail through StringDateUtils. On failure it shows a confirm dialog
 * through AlertUtil using the field's context and moves focus, then returns false so the caller
 * can stop. The checks share no state and can run in any order.
 */
package com.dranonia.tongpro.util;

import android.widget.EditText;

public class FormValidator{

  public static boolean validateEmail(EditText email) {
    boolean validationPassed = true;
    String errorMessage = "";
    String emailStr = email.getText().toString();

    // An empty address passes; only a non-empty string that fails isValidEmail is rejected, so
    // pair this with validateNotEmpty when the field is required.
    if (!StringDateUtils.isEmpty(emailStr) && !StringDateUtils.isValidEmail(emailStr)) {
      validationPassed = false;
      errorMessage = "이메일을 정확히 입력해주세요.";
    }

    if (!validationPassed) {
      new AlertUtil().showConfirm(email.getContext(), errorMessage);
      email.requestFocus();
    }

    return validationPassed;
  }
  
  public static boolean validateNotEmpty(EditText editText, String errorMessage){
    boolean validationPassed = true;
    String inputStr = editText.getText().toString();
    
    if (StringDateUtils.isEmpty(inputStr)) {
      validationPassed = false;
    }

    if (!validationPassed) {
      new AlertUtil().showConfirm(editText.getContext(), errorMessage);
      editText.requestFocus();
    }
    
    return validationPassed;
  }

  public static boolean validatePasswords(EditText password1, EditText password2) {
	  boolean validationPassed = true;
	  String errorMessage = "비밀번호를 입력해주세요.";
	  String passwordStr1 = password1.getText().toString();
	  String passwordStr2 = password2.getText().toString();

	  // A negative result from getByteLength falls back to the character count, so the 6 minimum
	  // below is applied to whichever count is kept.
	  int lengthInBytes1 = StringDateUtils.getByteLength(passwordStr1, "EUC-KR");
	  int lengthInBytes2 = StringDateUtils.getByteLength(passwordStr2, "EUC-KR");
	  if( lengthInBytes1 < 0) lengthInBytes1 = passwordStr1.length();
	  if( lengthInBytes2 < 0) lengthInBytes2 = passwordStr2.length();

	  // Both fields empty counts as a pass and shows no dialog. Otherwise the steps run in order:
	  // first field filled and at least 6, second field filled and at least 6, then exact
	  // equality. The first failing step sets the message and, except for a mismatch, the focus.
	  if ( StringDateUtils.isEmpty(passwordStr1) && StringDateUtils.isEmpty(passwordStr2) ) {
		  validationPassed = true;
		  errorMessage = "";
	  }else{

		  if (!StringDateUtils.isEmpty(passwordStr1)) {
		       if (lengthInBytes1 >= 6) {
		    	   if (!StringDateUtils.isEmpty(passwordStr2)) {
		    	       if (lengthInBytes2 >= 6) {
		  					if(!passwordStr1.equals(passwordStr2)){
		  			       		validationPassed = false;
		  			       		errorMessage = "비밀번호가 일치하지 않습니다.";
		  					}
		    	       } else {
		    	    	   validationPassed = false;
		    	    	   errorMessage = String.format("비밀번호를  %d자이상 입력해주세요.", 6);
		    	    	   password2.requestFocus();
		    	       }
		    	   }else{
		    	       // An empty second field keeps the default message set at the top.
		    	       validationPassed = false;
		    	       password2.requestFocus();
		    	   }
		       } else {
		    	   validationPassed = false;
		    	   errorMessage = String.format("비밀번호를  %d자이상 입력해주세요.", 6);
		    	   password1.requestFocus();
		       }
		   }else{
	  	       validationPassed = false;
	  	       password1.requestFocus();
		   }
	  }

	  if (!validationPassed) {
		  new AlertUtil().showConfirm(password1.getContext(), errorMessage);
	  }
	  
	  return validationPassed;
	}

}
