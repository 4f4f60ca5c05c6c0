/*
 * Keeps a group of check boxes mutually exclusive and ties a combo box's visibility to them.
 * Selecting one box clears the others and shows the combo box, and deselecting it hides the combo
 * box.
 */
package beldetia.marvin.sketch.modules.labeleditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class ExclusiveCheckBoxActionListener implements ActionListener {
    
    private List<JCheckBox> checkBoxes = new ArrayList<>();
    private JComboBox toEnable;
    
    public ExclusiveCheckBoxActionListener(JComboBox toEnable, JCheckBox ... checkBoxes){
     for(JCheckBox jcb : checkBoxes){
         this.checkBoxes.add(jcb);
     }
     this.toEnable = toEnable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
          // Events whose source was not passed to the constructor are ignored, so registering this
          // listener elsewhere changes nothing.
          if(checkBoxes.contains(e.getSource())){
              JCheckBox source = (JCheckBox) e.getSource();
              if(source.isSelected())
              {    
                  for(JCheckBox jcb : checkBoxes){
                      if(jcb!=source){
                          jcb.setSelected(false);                    
                      }
                  }    
                  toEnable.setVisible(true);
              }
              else{
                  toEnable.setVisible(false);
              }
          }
    }
}
